package com.belletia.sonora.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState

/** The bottom tabs; each keeps its own back stack, as a tab bar does. */
@Composable
fun RowScope.NavigationBarItems(nav: NavController, tabs: List<Tab>) {
    // Selection compares the exact route, so a tab shows unselected while a screen pushed inside
    // it is on top.
    val entry by nav.currentBackStackEntryAsState()
    tabs.forEach { tab ->
        NavigationBarItem(
            selected = entry?.destination?.route == tab.route,
            onClick = {
                nav.navigate(tab.route) {
                    // Popping to the start with saveState, then restoreState, keeps each tab's
                    // back stack across switches.
                    popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                    // Reselecting the current tab does not stack a second copy of it.
                    launchSingleTop = true
                    restoreState = true
                }
            },
            icon = { Icon(tab.icon, null) },
            label = { Text(tab.label) },
        )
    }
}

/** The update dialog's confirm label. */
@Composable
fun updateButtonLabel(busy: Boolean) {
    Text(if (busy) "Downloading…" else "Update now")
}
