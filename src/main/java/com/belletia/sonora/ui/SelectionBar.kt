/*
 * Shows a bar for the current selection that counts what is chosen and acts on it through the view
 * model. Play and queue first turn the selection into songs, reading each album's tracks when
 * albums are chosen, and then clear it. The playlist button only opens the picker.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.AddToQueue
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewModelScope
import com.belletia.sonora.data.Song
import kotlinx.coroutines.launch

/** What to do with the selected songs or albums: play, queue, add to a playlist, or let go. */
@Composable
fun SelectionBar(count: Int, mode: SelMode, model: SonoraViewModel) {
    // Albums are read for their songs first; the selection ends once they are handed over.
    fun withSongs(action: (List<Song>) -> Unit) {
        // selectedSongList suspends while album songs are fetched, so this runs in the view
        // model's scope. clearSelection comes after the action, so the selection is still set
        // while it is read.
        model.viewModelScope.launch { action(model.selectedSongList()); model.clearSelection() }
    }
    Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(model::clearSelection) { Icon(Icons.Filled.Close, "Clear selection") }
            val noun = if (mode == SelMode.SONGS) "song" else "album"
            // For example, count 1 in album mode reads "1 album selected" and count 3 reads "3
            // albums selected". The weight pushes the action buttons to the end of the row.
            Text("$count $noun${if (count == 1) "" else "s"} selected", Modifier.weight(1f))
            IconButton({ withSongs { model.playSongs(it, 0) } }) { Icon(Icons.Filled.PlayArrow, "Play selection") }
            IconButton({ withSongs(model::addToQueue) }) { Icon(Icons.Filled.AddToQueue, "Add to queue") }
            // Unlike play and queue, this leaves the selection as it is.
            IconButton({ model._pickerOpen.value = true }) { Icon(Icons.AutoMirrored.Filled.PlaylistAdd, "Add to playlist") }
        }
    }
}
