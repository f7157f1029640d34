/*
 * Draws the starred albums as a horizontally scrolling row, with one AlbumRailItem per album, 16dp
 * side padding and 14dp between items. Keys come from album ids, and every item shares the null
 * content type.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.belletia.sonora.data.Album

internal class PlaylistsScreenStarredAlbumsRow(
    private val starredAlbumsState: State<List<Album>>,
    private val vm: SonoraViewModel,
    private val nav: NavController,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        val padding = PaddingValues(horizontal = 16.dp)
        val arrangement = Arrangement.spacedBy(14.dp)
        LazyRow(contentPadding = padding, horizontalArrangement = arrangement) {
            // The list is read once inside the row's content, so the count, keys, content types
            // and item lookups all index the same list.
            val albums = starredAlbumsState.value
            val count = albums.size
            // Keys come from ids, so an album with id 7 gets sa_7 and keeps its item state if the
            // list reorders.
            val key = StarredAlbumsKeyAt<Album>(key = { "sa_${it.id}" }, items = albums)
            val contentType = StarredAlbumsContentTypeAt<Album>(StarredAlbumsNoContentType, albums)
            items(
                count = count,
                key = key,
                contentType = contentType,
            ) { index ->
                val album = albums[index]
                AlbumRailItem(vm = vm, nav = nav, album = album)
            }
        }
    }
}
