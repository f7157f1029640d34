/*
 * Draws a shuffle icon whose glyph never changes; only its tint follows the Boolean state, primary
 * when on and onSurfaceVariant when off.
 */
package com.belletia.sonora.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Shuffle toggle: colored with primary when on, muted when off. */
internal class NowPlayingShuffleIcon(private val shuffleOn: State<Boolean>) {
    @Composable operator fun invoke() {
        // The icon has no click handling of its own, and reading shuffleOn.value makes it
        // recompose whenever the state changes.
        Icon(
            imageVector = Icons.Filled.Shuffle,
            contentDescription = "Shuffle",
            tint = if (shuffleOn.value) MaterialTheme.colorScheme.primary
                   else MaterialTheme.colorScheme.onSurfaceVariant,
        )

    }
}
