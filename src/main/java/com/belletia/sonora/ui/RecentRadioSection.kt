/*
 * Shows a "Recent radio" header above a horizontally scrolling row of station cards, read from a
 * Compose State list, and tapping a card asks the view model to play that station.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.belletia.sonora.data.RadioBrowser

internal class RecentRadioSection(
    private val recentStations: State<List<RadioBrowser.Station>>,
    private val vm: SonoraViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionHeader("Recent radio")
        val contentPadding = PaddingValues(horizontal = 16.dp)
        val horizontalArrangement =
            Arrangement.spacedBy(12.dp)
        LazyRow(
            contentPadding = contentPadding,
            horizontalArrangement = horizontalArrangement
        ) {
            // Read once per row composition, so the key and item lambdas below index the same
            // list.
            val stations = recentStations.value
            // Keys by stationuuid so each card follows its station when the list reorders.
            items(stations.size, key = { stations[it].stationuuid }) { i ->
                val s = stations[i]
                RadioMiniCard(s) { vm.playStation(s) }
            }
        }
    }
}
