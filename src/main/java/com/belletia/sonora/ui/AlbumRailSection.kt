/*
 * Renders albums as a horizontal rail inside one lazy list item, with 16dp side padding and 14dp
 * gaps. The count, keys, content types and item bodies all read the same albums list, so they stay
 * aligned by index.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.belletia.sonora.data.Album

internal class AlbumRailSection(
    private val albums: List<Album>,
    private val vm: SonoraViewModel,
    private val nav: NavController,
) {
    val content: @Composable LazyItemScope.() -> Unit = {
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Compose requires keys to be unique within this row, so two albums sharing an id
            // would fail; id 7 gives key al_7.
            val key: (Album) -> Any = { album -> "al_${album.id}" }
            items(
                albums.size,
                AlbumItemsKeyAt(key, albums),
                AlbumItemsContentTypeAt(AlbumItemsNoContentType, albums),
                AlbumItemsContent(albums, vm, nav).content,
            )
        }
    }
}
