/*
 * Draws the album at index i as an AlbumItem, handing it the view model and navigation controller
 * supplied at construction.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.belletia.sonora.data.Album

internal class AlbumGridItemContent(
    private val items: List<Album>,
    private val vm: SonoraViewModel,
    private val nav: NavController,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        scope.run {
            // Throws if i falls outside items.
            AlbumItem(vm, nav, items.get(i))
        }
    }
}
