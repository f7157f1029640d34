/*
 * Shows the albums held in a Compose State as a rail titled "Most played".
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.belletia.sonora.data.Album

internal class MostPlayedRail(
    private val vm: SonoraViewModel,
    private val nav: NavController,
    private val frequent: State<List<Album>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading value here subscribes this item, so it recomposes whenever the list changes.
        val frequentAlbums = frequent.value
        Rail("Most played", frequentAlbums, vm, nav)
    }
}
