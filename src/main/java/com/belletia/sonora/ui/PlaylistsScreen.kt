package com.belletia.sonora.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.belletia.sonora.data.Playlist
import com.belletia.sonora.data.RadioBrowser
import com.belletia.sonora.data.Song

/** The user's playlists, favourite songs and albums, and favourite stations. */
@Suppress("UNCHECKED_CAST")
@Composable
fun PlaylistsScreen(model: SonoraViewModel, nav: NavController) {
    val starredSongs = model._starredSongs.collectAsState()
    val starredAlbums = model._starredAlbums.collectAsState()
    val favs = model._favStations.collectAsState()
    val playlists = model._playlists.collectAsState().value
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { SectionHeader("Playlists") }
                // A new playlist is made through the add-to route.
                TextButton(onClick = { nav.navigate(Route.ADDTO) }) { Text("New playlist") }
            }
        }
        // The "pl_", "ss_" and "fs_" prefixes keep a playlist, song and station with the same id
        // from clashing as keys in this one LazyColumn.
        items(playlists.size, ItemKeyLookup({ "pl_${(it as Playlist).id}" }, playlists), ItemContentTypeLookup(PlaylistsNoContentType, playlists)) { i ->
            val pl = playlists[i]
            // A null name shows empty, and a null count reads "0 songs".
            ListItem(
                headlineContent = { Text(pl.name.orEmpty()) },
                supportingContent = { Text("${pl.songCount ?: 0} songs") },
                modifier = Modifier.clickable(onClick = remember(nav, pl) { PlaylistsScreenNavigateToPlaylist(nav, pl) }),
            )
        }
        val songs = starredSongs.value
        // Each section below appears only when it has items.
        if (songs.isNotEmpty()) {
            item { PlaylistsScreenStarredSongsHeader(model, starredSongs)(this) }
            items(
                songs.size,
                StarredSongsKeyAt({ "ss_${(it as Song).id}" }, songs) as (Int) -> Any,
                StarredSongsContentTypeAt(StarredSongsNoContentType, songs),
            ) { i -> SongItem(model, nav, songs[i], songs, i, false) }
        }
        if (starredAlbums.value.isNotEmpty()) {
            item { SectionHeader("Favourite albums") }
            item { PlaylistsScreenStarredAlbumsRow(starredAlbums, model, nav)(this) }
        }
        val stations = favs.value
        if (stations.isNotEmpty()) {
            item { SectionHeader("Favourite stations") }
            items(
                stations.size,
                FavouriteStationsKeyAt({ "fs_${(it as RadioBrowser.Station).stationuuid}" }, stations) as (Int) -> Any,
                FavouriteStationsContentTypeAt(FavouriteStationsNoContentType, stations),
                FavouriteStationListItem(stations, model) as @Composable LazyItemScope.(Int) -> Unit,
            )
        }
    }
}

/** One playlist: play, shuffle, remove songs, and delete it after a confirmation. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistDetailScreen(id: Int, model: SonoraViewModel, nav: NavController) {
    val current = model._currentPlaylist.collectAsState()
    val menuOpen = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    // Keyed on id, so opening another playlist reloads. The model takes the id as a string.
    LaunchedEffect(id) { model.openPlaylist("$id") }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            // Called, not passed: as lambda values these classes lack the erased invoke.
            title = { PlaylistTitleText(current)() },
            navigationIcon = { PlaylistBackButton(nav)() },
            actions = { PlaylistTopBarActions(menuOpen, confirmDelete)(this) },
        )
        // Another playlist's songs may still be loaded until this one arrives.
        val pl = current.value?.takeIf { it.id == "$id" }
        // The songs appear only once the loaded playlist matches this id.
        if (pl == null) CenterMessage("Loading…") else LazyColumn {
            val songs = pl.entry.orEmpty()
            item { PlaylistSongsHeader(pl, songs, model)(this) }
            val content = PlaylistScreenItemContent(songs, model, nav, songs, pl.id)
            // A song may appear twice, so its place is part of the key.
            items(songs.size, PlaylistScreenItemKey({ i, s -> "$i:${s.id}" }, songs), PlaylistScreenItemContentType(songs)) { content(this, it) }
        }
    }
    // Drawn outside the Column, so the dialog covers the whole screen.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("Delete playlist?") },
            text = { Text("\"${current.value?.name.orEmpty()}\" will be deleted from the server.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    model.deletePlaylist("$id")
                    nav.popBackStack()
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Cancel") } },
        )
    }
}

/** The playlist screen's constant contents, which its pieces read by these names. */
object ComposableSingletonsPlaylistsScreen {
    /**
     * These lambdas are created once and shared by every playlist screen.
     */
    val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
    val moreIcon: @Composable () -> Unit = { Icon(Icons.Filled.MoreVert, "More") }
    val deleteText: @Composable () -> Unit = { Text("Delete playlist") }
    val playContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.PlayArrow, null)
        Text("Play")
    }
    val shuffleContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Shuffle, null)
        Text("Shuffle")
    }
}
