/*
 * Wraps a back button in a composable function object that can be passed wherever a composable
 * lambda is expected.
 */
package com.belletia.sonora.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

class PlaylistBackButton(private val nav: NavController) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // Pressing it pops one entry off the held controller's back stack.
        IconButton(
            onClick = { nav.popBackStack() },
            content = ComposableSingletonsPlaylistsScreen.backIcon
        )
        return
    }
}
