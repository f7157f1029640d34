/*
 * Supplies fixed composable lambdas for an album screen's top bar, action buttons and list footer.
 * Each is built once when the object initialises, so every caller reuses the same instance instead
 * of creating a new lambda on each recomposition. Because they are internal var, code in the same
 * module can reassign them.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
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

object ComposableSingletonsAlbumScreen {

    internal var backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    internal var aboutIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.AutoAwesome, contentDescription = "About this album")
    }

    /**
     * The RowScope receiver lets this serve as a button's content, with icon, 6 dp gap and label
     * in one row. The null description leaves the visible label as the spoken name.
     */
    internal var playContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.PlayArrow, contentDescription = null)
        Spacer(Modifier.size(6.dp))
        Text("Play")
    }

    internal var shuffleContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Shuffle, contentDescription = null)
        Spacer(Modifier.size(6.dp))
        Text("Shuffle")
    }

    /**
     * The LazyItemScope receiver means this is emitted as a list item, adding 90 dp of blank space
     * after the rows.
     */
    internal var bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(90.dp))
    }
}
