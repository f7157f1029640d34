/*
 * Draws a wrapping row of chips, one per decade entry read through decadesState, and sends taps to
 * that decade's crate route; invoke is called from inside a lazy list item.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.belletia.sonora.data.Album

internal class DecadesRow(
    private val decadesState: State<List<Pair<Int, List<Album>>>?>,
    private val nav: NavController,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // Chips wrap onto new lines as width runs out, with 8 dp between chips and between lines,
        // inset 16 dp on both sides.
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = {
                decades(decadesState).forEach { (decade, albums) ->
                    val onClick =
                        remember(nav, decade) {
                            { nav.navigateDistinct("crate/decade:$decade") }
                        }
                    // Each click lambda is remembered per nav and decade, so a chip keeps the same
                    // instance across recompositions; for decade 1990 the title reads 1990s and a
                    // tap goes to crate/decade:1990.
                    CrateChip(
                        title = "${decade}s",
                        count = albums.size,
                        onClick = onClick,
                    )
                }
            },
        )
    }
}
