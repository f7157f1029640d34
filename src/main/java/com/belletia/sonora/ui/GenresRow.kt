/*
 * Draws a wrapping row of chips, one per genre read through genresState, each showing its name and
 * album count and opening that genre's route when tapped.
 */
package com.belletia.sonora.ui

import android.net.Uri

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

import com.belletia.sonora.data.Genre

internal class GenresRow(
    private val genresState: State<List<Genre>?>,
    private val nav: NavController,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // The first 24 genres are taken before entries with a null value are skipped, so fewer
        // than 24 chips appear when some of those entries lack a name.
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = {
                genres(genresState).take(24).forEach { genre ->
                    val name = genre.value ?: return@forEach
                    // A genre with a null album count still gets a chip, shown with 0.
                    val count = genre.albumCount ?: 0
                    // Uri.encode keeps the name a single route segment, so Hip Hop/Rap becomes
                    // genre/Hip%20Hop%2FRap; the lambda is remembered per nav and name.
                    val onClick =
                        remember(nav, name) {
                            { nav.navigateDistinct("genre/${Uri.encode(name)}") }
                        }
                    CrateChip(
                        title = name,
                        count = count,
                        onClick = onClick,
                    )
                }
            },
        )
    }
}
