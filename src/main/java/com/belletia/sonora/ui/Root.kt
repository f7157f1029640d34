/*
 * Root screen composition: shows the login screen until the user is signed in, then builds a
 * scaffold whose bottom area holds either a selection bar or a mini player above the tab bar, with
 * an offline banner and the route host in the body. Full player, queue, lyrics and insights
 * overlays are composed after the scaffold and are driven by local remembered flags or by
 * view-model state. Every piece reads the view model's state flows, and toasts and errors go to
 * one snackbar and are consumed once shown. A single back handler closes the open layers one per
 * press.
 */
package com.belletia.sonora.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

/** Root: Login when needed, else nav host + mini player + bottom bar + full player, queue, and selection bars. */
@Composable
fun SonoraRoot(model: SonoraViewModel = viewModel()) {
    // Both dialogs are called before the login check, so they can appear over the login screen
    // too; each one decides for itself whether to draw.
    UpdateDialog(model)
    PlaylistPickerDialog(model)
    val loggedIn by model.loggedIn.collectAsState()
    if (!loggedIn) {
        // Returning here skips every remember below, so that state leaves the composition; after
        // signing in again, the nav controller and the player, queue and lyrics flags start fresh
        // and closed.
        LoginScreen(model); return
    }

    val nav = rememberNavController()
    val hasCurrent by model.hasCurrent.collectAsState()
    val selMode by model.selMode.collectAsState()
    val selSongs by model.selectedSongs.collectAsState()
    val selAlbums by model.selectedAlbums.collectAsState()
    val toast by model.toast.collectAsState()
    val error by model.error.collectAsState()
    val online by model.online.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    var showPlayer by remember { mutableStateOf(false) }
    var showQueue by remember { mutableStateOf(false) }
    var showLyrics by remember { mutableStateOf(false) }
    val insightTarget by model.insightTarget.collectAsState()
    val tabs = listOf(Tab.Home, Tab.Library, Tab.Playlists, Tab.Radio, Tab.Settings)
    // Only SONGS mode counts songs, and every other mode counts albums; the value is only shown
    // while a selection mode is active, for example 3 with ALBUMS and three albums picked.
    val selTotal = if (selMode == SelMode.SONGS) selSongs.size else selAlbums.size

    // showSnackbar suspends until the snackbar closes, so the message is consumed only after it
    // was shown; a new value changes the key, cancels the running effect and shows the newer text
    // instead.
    LaunchedEffect(toast) { toast?.let { snackbar.showSnackbar(it); model.consumeToast() } }
    LaunchedEffect(error) { error?.let { snackbar.showSnackbar(it); model.consumeError() } }

    Scaffold(
        bottomBar = {
            Column {
                // While selecting, the selection bar takes the mini player's place; the tab bar
                // below is always present.
                if (selMode != SelMode.NONE) SelectionBar(selTotal, selMode, model)
                else if (hasCurrent) MiniPlayer(model, onOpen = { showPlayer = true })
                NavigationBar { NavigationBarItems(nav, tabs) }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Column(modifier = Modifier.fillMaxSize().padding(pad)) {
            // The banner sits above the nav host inside the padded column, so it pushes the
            // screens down rather than covering them.
            if (!online) OfflineBanner()
            NavHost(navController = nav, startDestination = Route.HOME, modifier = Modifier.fillMaxSize()) {
                composable(Route.HOME) { HomeScreen(model, nav) }
                composable(Route.LIBRARY) { LibraryScreen(model, nav) }
                composable(Route.LIKED) { LikedScreen(model) }
                composable(Route.PLAYLISTS) { PlaylistsScreen(model, nav) }
                composable(Route.RADIO) { RadioScreen(model) }
                composable(Route.SETTINGS) { SettingsScreen(model, nav) }
                composable(Route.SEARCH) { SearchScreen(model, nav) }
                composable(Route.STATS) { StatsScreen(model, nav) }
                composable(Route.ARTISTS) { ArtistsScreen(model, nav) }
                composable(Route.ALBUMS) { AlbumsScreen(model, nav) }
                composable(Route.SELFHOST) { SelfHostSearchScreen(model, nav) }
                composable(Route.ADDTO) { AddToPlaylistScreen(model, nav) }
                // The path segment is parsed as an Int; a missing or non-numeric id returns from
                // the destination, leaving it empty; the artist and album routes below work the
                // same way.
                composable("playlist/{id}") { entry ->
                    PlaylistDetailScreen(entry.arguments?.getString("id")?.toIntOrNull() ?: return@composable, model, nav)
                }
                composable("artist/{id}") { entry ->
                    ArtistDetailScreen(entry.arguments?.getString("id")?.toIntOrNull() ?: return@composable, model, nav)
                }
                composable("album/{id}") { entry ->
                    AlbumDetailScreen(entry.arguments?.getString("id")?.toIntOrNull() ?: return@composable, model, nav)
                }
                composable("similar") { SimilarScreen(model, nav) }
                // A crate is "decade:YYYY"; anything else renders nothing, as a bad id does.
                composable("crate/{crate}") { entry ->
                    CrateScreen(null, entry.arguments?.getString("crate")?.substringAfter("decade:", "")?.toIntOrNull() ?: return@composable, model, nav)
                }
                // A genre crate passes its name with no decade, which is the reverse of the decade
                // route above.
                composable("genre/{name}") { entry ->
                    CrateScreen(entry.arguments?.getString("name") ?: return@composable, null, model, nav)
                }
                composable("ai") { AskDjScreen(model, nav) }
            }
        }
    }

    // The full player also needs a current track; once playback is cleared it closes, so back is
    // not taken by a hidden player and a new track doesn't reopen it.
    LaunchedEffect(hasCurrent) { if (!hasCurrent) showPlayer = false }
    // Each overlay has its own condition, so several can be open at once, such as the queue opened
    // from inside the player.
    if (showPlayer && hasCurrent) {
        NowPlayingScreen(
            model,
            onClose = { showPlayer = false },
            onQueue = { showQueue = true },
            onLyrics = { showLyrics = true },
            onInsights = { model.openInsightsCurrent() },
            onSimilar = { showPlayer = false; nav.navigateDistinct("similar") },
            onAlbum = { id ->
                showPlayer = false
                nav.navigateDistinct("album/$id")
            },
            onArtist = { id ->
                showPlayer = false
                nav.navigateDistinct("artist/$id")
            },
        )
    }
    if (showQueue) QueueScreen(model) { showQueue = false }
    // Closing lyrics also stops the AI stream; the back handler below does the same, so both ways
    // out leave no stream running.
    if (showLyrics) LyricsScreen(model) { showLyrics = false; model.stopAiStream() }
    if (insightTarget != null) InsightsScreen(model) { model.closeInsights() }

    // The handler is enabled only while something can be closed; otherwise back goes to the nav
    // host. The when order closes the top layer first, e.g. with player and queue open, the first
    // press closes the queue and the second the player.
    BackHandler(enabled = showPlayer || showQueue || showLyrics || insightTarget != null || selMode != SelMode.NONE) {
        when {
            insightTarget != null -> model.closeInsights()
            showLyrics -> { showLyrics = false; model.stopAiStream() }
            showQueue -> showQueue = false
            showPlayer -> showPlayer = false
            selMode != SelMode.NONE -> model.clearSelection()
        }
    }
}

@Composable
internal fun OfflineBanner() {
    // Full-width strip in the error-container colours, centred horizontally and vertically.
    Row(
        modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.CloudOff, null, modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onErrorContainer,
        )
        Spacer(Modifier.size(8.dp))
        Text(
            "You're offline — some things won't load", color = MaterialTheme.colorScheme.onErrorContainer,
            fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Update prompt shown while an update is offered; the buttons and dismissal are blocked while the update is busy. */
@Composable
private fun UpdateDialog(model: SonoraViewModel) {
    val u by model.update.collectAsState()
    val busy by model.updateBusy.collectAsState()
    // With no update offered, nothing is drawn.
    val info = u ?: return
    AlertDialog(
        onDismissRequest = { if (!busy) model.dismissUpdate() },
        title = { Text("Update available") },
        text = { Text("Sonora ${info.version} is available. Update now?") },
        confirmButton = { TextButton(enabled = !busy, onClick = { model.downloadAndInstallUpdate() }) { updateButtonLabel(busy) } },
        dismissButton = { TextButton(enabled = !busy, onClick = { model.dismissUpdate() }) { Text("Later") } },
    )
}
