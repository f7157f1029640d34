/*
 * Draws the repeat icon from a Media3 repeat-mode state: the one-track glyph for REPEAT_MODE_ONE
 * and the plain repeat glyph otherwise, tinted primary unless repeat is off.
 */
package com.belletia.sonora.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.media3.common.Player

/** Repeat toggle: icon and tint change with the repeat mode. */
internal class NowPlayingRepeatIcon(private val repeatMode: State<Int>) {
    @Composable operator fun invoke() {
        // Any mode other than OFF, such as REPEAT_MODE_ALL, counts as on and gets the primary tint
        // while keeping the plain Repeat glyph.
        val repeatOn = repeatMode.value != Player.REPEAT_MODE_OFF
        Icon(
            imageVector = if (repeatMode.value == Player.REPEAT_MODE_ONE) Icons.Filled.RepeatOne else Icons.Filled.Repeat,
            contentDescription = "Repeat",
            tint = if (!repeatOn) MaterialTheme.colorScheme.onSurfaceVariant
                   else MaterialTheme.colorScheme.primary,
        )

    }
}
