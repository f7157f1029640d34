/*
 * Creates a new Subsonic playlist holding the picked songs, then reloads the playlists and shows a
 * toast; any exception sets a generic error instead.
 */
package com.belletia.sonora.ui

import androidx.lifecycle.viewModelScope
import com.belletia.sonora.data.Song
import com.belletia.sonora.data.Subsonic
import kotlinx.coroutines.launch

/** Create a fresh Subsonic playlist seeded with the song-picker's selection. */
fun SonoraViewModel.createPlaylistWithPickerSongs(name: String, songs: List<Song>) {
    viewModelScope.launch {
        try {
            // The name is trimmed for the server, but the toast below shows the untrimmed text.
            checkNotNull(Subsonic.api).createPlaylist(name.trim(), songId = songs.map { it.id })
            loadPlaylists()
            _toast.value = "Created \"$name\""
        } catch (e: Exception) { _error.value = "Could not create playlist" }
    }
}
