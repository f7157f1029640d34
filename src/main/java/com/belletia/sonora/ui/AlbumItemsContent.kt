/*
 * Supplies the per-index item body for a lazy album list, drawing each album as an AlbumRailItem
 * with the shared view model and navigation controller.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.belletia.sonora.data.Album

class AlbumItemsContent(
    private val items: List<Album>,
    private val vm: SonoraViewModel,
    private val nav: NavController,
) {
    /**
     * items[index] throws if the lazy list reports more positions than items holds.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
                        val album = items[index]
                        AlbumRailItem(vm, nav, album)
                    }
}
