/*
 * Two Compose entry points put songs into playlists through the view model. The full screen keeps
 * its query, new name and picked songs in remembered state, starts a server search on every
 * keystroke, and shows target playlists only once something is picked; choosing a target calls the
 * view model and pops back. The dialog appears while the view model's open flag is set, takes its
 * songs from the view model's selection, and after adding clears that selection and closes.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.belletia.sonora.data.Song
import kotlinx.coroutines.launch

/** The song picker: search the server, pick songs, then add them to a playlist or start one with them. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddToPlaylistScreen(model: SonoraViewModel, nav: NavController) {
    var query by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // Picks are compared by id, so the same song coming back from a new search counts as the same
    // pick.
    val picked = remember { mutableStateListOf<Song>() }
    // No search result yet, or a result without songs, gives an empty list.
    val found = model._serverResult.collectAsState().value?.song.orEmpty()
    val playlists by model._playlists.collectAsState()
    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text("Add songs") }, navigationIcon = { PlaylistBackButton(nav)() })
        LazyColumn {
            item {
                // Each keystroke updates the query and starts a search; the list below shows
                // whatever result the view model published last.
                OutlinedTextField(
                    query,
                    { query = it; model.searchServer(it) },
                    Modifier.fillMaxWidth().padding(16.dp),
                    label = { Text("Search songs") },
                    singleLine = true,
                )
            }
            items(found.size) { i ->
                val song = found[i]
                // removeAll returns true only when the song was already picked, so one call both
                // unpicks it and decides whether to add it.
                val toggle = { if (!picked.removeAll { it.id == song.id }) picked += song }
                ListItem(
                    headlineContent = { Text(song.title.orEmpty()) },
                    supportingContent = { Text(song.artist.orEmpty()) },
                    leadingContent = { Checkbox(picked.any { it.id == song.id }, { toggle() }) },
                    modifier = Modifier.clickable(onClick = toggle),
                )
            }
            // The targets stay hidden until at least one song is picked, so neither action can run
            // with an empty list.
            if (picked.isNotEmpty()) {
                item { SectionHeader("Add ${picked.size} songs to") }
                item {
                    Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(name, { name = it }, Modifier.weight(1f), label = { Text("New playlist") }, singleLine = true)
                        // Create is enabled only when the name is not blank. The view model gets a
                        // copy of the picks, because this state list is dropped when the screen is
                        // popped.
                        Button(onClick = {
                            model.createPlaylistWithPickerSongs(name, picked.toList())
                            nav.popBackStack()
                        }, Modifier.padding(start = 8.dp), enabled = name.isNotBlank()) { Text("Create") }
                    }
                }
                items(playlists.size) { i ->
                    val pl = playlists[i]
                    ListItem(
                        headlineContent = { Text(pl.name.orEmpty()) },
                        modifier = Modifier.clickable {
                            // Adding to an existing playlist takes the same copied list and then
                            // leaves the screen.
                            model.addPickerSongsToPlaylist(pl.id, picked.toList())
                            nav.popBackStack()
                        },
                    )
                }
            }
        }
    }
}

/** Shown while the picker is open: puts the selected songs (or the selected albums' songs) in a playlist. */
@Composable
fun PlaylistPickerDialog(model: SonoraViewModel) {
    // Both flows are collected before the early return, so the same calls happen in the same order
    // whether or not the dialog shows.
    val open by model._pickerOpen.collectAsState()
    val playlists by model._playlists.collectAsState()
    val scope = rememberCoroutineScope()
    // Remembered above the return, so a typed name survives closing and reopening the dialog as
    // long as this composable stays in composition.
    var name by remember { mutableStateOf("") }
    if (!open) return
    // Each button passes its own add action. The trailing Unit makes pick return Unit instead of
    // the Job, as onClick expects.
    val pick = { add: (List<Song>) -> Unit ->
        scope.launch {
            // The songs are read before the selection is cleared; in the opposite order the add
            // would receive an empty list.
            add(model.selectedSongList())
            model.clearSelection()
            model._pickerOpen.value = false
        }
        Unit
    }
    // Dismissing only closes the dialog; the selection stays for the next attempt.
    AlertDialog(
        onDismissRequest = { model._pickerOpen.value = false },
        title = { Text("Add to playlist") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Each existing playlist is a button that adds the selected songs straight to it.
                playlists.forEach { pl ->
                    TextButton(onClick = { pick { model.addPickerSongsToPlaylist(pl.id, it) } }) { Text(pl.name.orEmpty()) }
                }
                OutlinedTextField(name, { name = it }, label = { Text("New playlist") }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(onClick = { pick { model.createPlaylistWithPickerSongs(name, it) } }, enabled = name.isNotBlank()) { Text("Create") }
        },
        dismissButton = { TextButton(onClick = { model._pickerOpen.value = false }) { Text("Cancel") } },
    )
}
