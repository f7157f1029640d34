/*
 * Supplies fixed composable lambdas for an artist screen's top bar and its play and shuffle
 * buttons, built once with the object and shared by every caller. Apart from the about-icon
 * description and the "Play all" label, they match the album screen's set, without a list footer.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsArtistScreen {

    internal var backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    /**
     * Screen readers announce this description, which names the artist rather than an album.
     */
    internal var aboutIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.AutoAwesome, contentDescription = "About this artist")
    }

    /**
     * Same icon, gap and layout as the album play button, but the label reads "Play all".
     */
    internal var playContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.PlayArrow, contentDescription = null)
        Spacer(Modifier.size(6.dp))
        Text("Play all")
    }

    internal var shuffleContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Shuffle, contentDescription = null)
        Spacer(Modifier.size(6.dp))
        Text("Shuffle")
    }
}
