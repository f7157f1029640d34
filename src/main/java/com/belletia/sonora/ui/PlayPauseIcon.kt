/*
 * Shows a rounded play or pause icon, chosen by the player state's playing flag.
 */
package com.belletia.sonora.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun PlayPauseIcon(state: WorkstationPlayerState) {
    // The icon and its spoken description switch on the same playing flag, so they always match.
    Icon(
        imageVector = if (state.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
        contentDescription = if (state.playing) "暂停" else "播放"
    )
}
