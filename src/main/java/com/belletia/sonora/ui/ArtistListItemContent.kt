/*
 * Draws the artist at index i as an ArtistRow, passing a callback that navigates to "artist/"
 * followed by that artist's id.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.belletia.sonora.data.Artist

internal class ArtistListItemContent(
    private val items: List<Artist>,
    private val nav: NavController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        scope.run {
            // The callback captures this artist, not the index.
            val artist = items.get(i)
            ArtistRow(artist, { nav.navigate("artist/${artist.id}") })
        }
    }
}
