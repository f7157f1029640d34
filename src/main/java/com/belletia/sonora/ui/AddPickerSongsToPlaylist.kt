/*
 * Adds the picked songs to an existing Subsonic playlist by id, then reloads the playlists and
 * shows a toast with the song count; any exception sets a generic error instead.
 */
package com.belletia.sonora.ui

import androidx.lifecycle.viewModelScope
import com.belletia.sonora.data.Song
import com.belletia.sonora.data.Subsonic
import kotlinx.coroutines.launch

fun SonoraViewModel.addPickerSongsToPlaylist(playlistId: String, songs: List<Song>) {
    viewModelScope.launch {
        try {
            checkNotNull(Subsonic.api).updatePlaylist(playlistId, songIdToAdd = songs.map { it.id })
            loadPlaylists()
            _toast.value = "Added ${songs.size} to playlist"
        } catch (e: Exception) { _error.value = "Could not add to playlist" }
    }
}
