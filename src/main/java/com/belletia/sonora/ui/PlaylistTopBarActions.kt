/*
 * Supplies the top-bar overflow menu for a playlist screen, driven by two mutable flags the caller
 * owns and shares. The icon opens the menu by setting menuOpen. The only item closes the menu and
 * raises confirmDelete. Deletion itself is left to whatever code observes confirmDelete.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PlaylistTopBarActions(private val menuOpen: MutableState<Boolean>, private val confirmDelete: MutableState<Boolean>) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        IconButton(onClick = { menuOpen.value = true }, content = ComposableSingletonsPlaylistsScreen.moreIcon)
        // Whether the menu is shown depends only on menuOpen, so dismissing it by tapping outside
        // must reset the flag, or the menu would stay open.
        DropdownMenu(
            expanded = menuOpen.value,
            onDismissRequest = { menuOpen.value = false },
            content = {
                // Closing the menu and asking for confirmation before the playlist is deleted
                DropdownMenuItem(
                    text = ComposableSingletonsPlaylistsScreen.deleteText,
                    onClick = {
                        menuOpen.value = false
                        confirmDelete.value = true
                    }
                )
            })
        return
    }
}
