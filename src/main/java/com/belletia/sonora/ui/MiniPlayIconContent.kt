/*
 * Renders a 20 dp play or pause icon from a Boolean state held outside the class, and crossfades
 * between the two icons whenever that state flips.
 */
package com.belletia.sonora.ui

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Mini play/pause icon with crossfade for state changes. */
internal class MiniPlayIconContent(private val isPlaying: State<Boolean>) {
    @Composable operator fun invoke() {
        // Reading isPlaying.value here makes the composable recompose when the state changes; the
        // lambda's playing value, not the live state, picks the icon and its label.
        Crossfade(targetState = isPlaying.value, label = "miniPlayIcon") { playing ->
            Icon(
                imageVector = if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (playing) "Pause" else "Play",
                modifier = Modifier.size(20.dp),
            )
        }

    }
}
