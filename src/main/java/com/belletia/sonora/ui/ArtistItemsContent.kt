/*
 * Supplies the per-index item body for a lazy artist list, drawing each artist as a clickable
 * ArtistRow.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.belletia.sonora.data.Artist

class ArtistItemsContent(
    private val items: List<Artist>,
    private val vm: SonoraViewModel,
    private val query: String,
    private val nav: NavController,
) {
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
                        val artist = items[index]
                        ArtistRow(artist, remember(vm, query, nav, artist) { ArtistRowClickAction(vm, query, nav, artist) })
                    }
}
