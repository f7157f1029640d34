/*
 * Holds a single back-arrow icon lambda, created once and reused, tinted white so it ignores the
 * surrounding content colour.
 */
package com.belletia.sonora.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ComposableSingletonsAskScreen {

    internal var backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
    }
}
