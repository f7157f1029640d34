/*
 * Draws the current artwork from a nullable string state, filling its parent with 28 dp rounded
 * corners.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Full-size artwork image with rounded corners. */
internal class NowPlayingArtwork(private val artwork: State<String?>) {
    @Composable operator fun invoke() {
        // A null artwork value is passed on to UrlArt unchanged.
        UrlArt(artwork.value, modifier = Modifier.fillMaxSize(), cornerRadius = 28.dp)
    }
}
