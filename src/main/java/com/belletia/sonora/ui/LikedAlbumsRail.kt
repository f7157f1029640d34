/*
 * Called within a parent lazy list item, it lays out a LazyRow with 16dp side padding and 14dp
 * gaps and one AlbumRailItem per album, reading albumsState so the row follows its changes.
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

/**
 * One item of the Liked screen: a horizontal rail of the albums held in albumsState.
 */
internal class LikedAlbumsRail(
    private val albumsState: State<List<Album>>,
    private val vm: SonoraViewModel,
    private val nav: NavController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        scope.run {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                content = {
                    val albums = albumsState.value
                    items(albums.size, { albums.get(it).id }, { null }) {
                        // The index comes from the same albums snapshot that set the count, so it
                        // stays in range; keys are album ids and must be unique in the list.
                        val album = albums.get(it)
                        AlbumRailItem(vm, nav, album)
                    }
                }
            )
        }
    }
}
