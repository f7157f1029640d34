/*
 * Builds a play queue from a shelf of albums and starts playback. The _queueBuilding flag stops
 * overlapping builds, and the result is reported through _toast or _error.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.Album

internal suspend fun SonoraViewModel.runPlayAlbums(albums: List<Album>, shuffle: Boolean) {
    if (albums.isEmpty()) return
    // Block overlapping queue builds.
    if (_queueBuilding.value) return
    _queueBuilding.value = true
    try {
        try {
            // At most 60 albums are used: a random 60 when shuffling, otherwise the first 60 in
            // order, so 80 albums yield 60.
            val picked = (if (shuffle) albums.shuffled() else albums).take(60)
            val songs = gatherSongsResilient(picked)
            if (songs.isNotEmpty()) {
                if (shuffle) shufflePlay(songs) else playSongs(songs, 0)
                _toast.value = "Playing ${songs.size} tracks"
            } else {
                _toast.value = "Nothing playable on this shelf"
            }
        } catch (e: Exception) {
            _error.value = e.message ?: "Could not build a queue from this shelf"
        }
    } finally {
        // The flag is cleared even after a failure, so later builds are not locked out.
        _queueBuilding.value = false
    }
}
