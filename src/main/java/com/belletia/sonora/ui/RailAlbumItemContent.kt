/*
 * Draws the album at a given lazy-list index as a rail item.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.belletia.sonora.data.Album

class RailAlbumItemContent(
    private val items: List<Album>,
    private val vm: SonoraViewModel,
    private val nav: NavController
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or this throws.
        val album = items[index]
        AlbumRailItem(vm, nav, album)
    }
}
