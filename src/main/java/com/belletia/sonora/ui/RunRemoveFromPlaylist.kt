/*
 * Removes the entry at an index from a server playlist, then reloads that playlist into
 * _currentPlaylist.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.Subsonic

internal suspend fun SonoraViewModel.runRemoveFromPlaylist(playlistId: String, index: Int) {
    try {
        Subsonic.api?.updatePlaylist(playlistId, null, listOf(index))
        // If Subsonic.api is null, _currentPlaylist becomes null.
        _currentPlaylist.value = Subsonic.api?.getPlaylist(playlistId)?.response?.playlist
    } catch (e: Exception) {
        _error.value = "Could not remove song"
    }
}
