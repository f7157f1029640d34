/*
 * Shows a titled, horizontally scrolling row of favourite stations, with a 16 dp side inset and 12
 * dp gaps. Each card plays its station through the view model.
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

@Composable
internal fun LazyItemScope.favouriteStationsSection(
    favouriteStations: State<List<RadioBrowser.Station>>,
    viewModel: SonoraViewModel
) {
    SectionHeader("Favourite stations")
    val paddingValues = PaddingValues(horizontal = 16.dp)
    LazyRow(
        contentPadding = paddingValues,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // One snapshot of the list feeds count, key, content type and content, so every index
        // lookup hits the same list.
        val items = favouriteStations.value
        items(
            count = items.size,
            key = itemKey(key = { "favhome_${it.stationuuid}" }, items = items),
            contentType = itemContentType(
                contentType = nullContentType(),
                items = items
            ),
            itemContent = stationItemContent(items, viewModel)
        )
    }
}
