/*
 * Names the navigation routes as string constants and makes five of them bottom bar tabs, each
 * with a label and an icon. Routes without a tab, such as stats or search, are reached only by
 * navigating to them directly, as settings does for stats.
 */
package com.belletia.sonora.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/** The routes of Root's NavHost. */
object Route {
    const val HOME = "home"
    const val LIBRARY = "library"
    const val LIKED = "liked"
    const val PLAYLISTS = "playlists"
    const val RADIO = "radio"
    const val SETTINGS = "settings"
    const val SEARCH = "search"
    const val STATS = "stats"
    const val ARTISTS = "artists"
    const val ALBUMS = "albums"
    const val SELFHOST = "selfhost"
    const val ADDTO = "addto"
}

/** The bottom bar's tabs. */
enum class Tab(val route: String, val label: String, val icon: ImageVector) {
    Home(Route.HOME, "Home", Icons.Filled.Home),
    Library(Route.LIBRARY, "Library", Icons.Filled.LibraryMusic),
    Playlists(Route.PLAYLISTS, "Playlists", Icons.AutoMirrored.Filled.QueueMusic),
    Radio(Route.RADIO, "Radio", Icons.Filled.Radio),
    Settings(Route.SETTINGS, "Settings", Icons.Filled.Settings),
}
