/*
 * Deletes a playlist on the server, clears the open playlist, reloads the list and shows a toast;
 * on any exception the current playlist stays as it was.
 */
package com.belletia.sonora.ui

import androidx.lifecycle.viewModelScope
import com.belletia.sonora.data.Subsonic
import kotlinx.coroutines.launch

fun SonoraViewModel.deletePlaylist(id: String) {
    viewModelScope.launch {
        try {
            checkNotNull(Subsonic.api).deletePlaylist(id)
            _currentPlaylist.value = null
            loadPlaylists()
            _toast.value = "Playlist deleted"
        } catch (e: Exception) { _error.value = "Could not delete playlist" }
    }
}
