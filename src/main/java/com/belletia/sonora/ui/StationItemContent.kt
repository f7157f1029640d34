/*
 * Builds the per-index content for station rows: each index takes its station from items and shows
 * a mini card that plays it.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belletia.sonora.data.RadioBrowser

internal fun stationItemContent(
    items: List<RadioBrowser.Station>,
    viewModel: SonoraViewModel
): @Composable (LazyItemScope.(Int) -> Unit) {
    return { i ->
        val st = items[i]
        RadioMiniCard(st, onPlayStationAction(viewModel, st))
    }
}
