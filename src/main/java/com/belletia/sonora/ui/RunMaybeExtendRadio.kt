package com.belletia.sonora.ui

internal suspend fun SonoraViewModel.runMaybeExtendRadio(similarMode: Boolean) {
    try {
        if (similarMode) {
            extendSimilarRadio()
        } else {
            // Without a stored radio seed, the current artist and album title form the prompt
            // seed; either may be blank.
            val seed = radioSeed ?: "${_artist.value.orEmpty()} ${_albumTitle.value.orEmpty()}"
            val albums = djSelect(
                "Music similar in style and mood to: $seed. Keep it varied.",
                5,
            ).albums
            val already = queuedIds()
            // Songs already queued are dropped before shuffling, so at most 20 new tracks are
            // added.
            val songs = gatherSongs(albums).filter { it.id !in already }.shuffled().take(20)
            if (songs.isNotEmpty()) addToQueue(songs)
        }
    } catch (e: Exception) {
        // A failed extension is ignored; the radio simply isn't extended this time.
    } finally {
        // Always release the guard, even if extension threw.
        radioBusy = false
    }
}
