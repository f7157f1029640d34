package com.belletia.sonora.ui

import com.belletia.sonora.data.SearchResult3
import com.belletia.sonora.data.Song
import com.belletia.sonora.data.Subsonic

/**
 * Merges Subsonic search3 hits with local songs whose title, artist or album contain the trimmed
 * query, ignoring case.
 */
internal suspend fun SonoraViewModel.search(query: String) {
    try {
        val api = Subsonic.api
        val resp = api?.search3(query)?.response?.searchResult3
        // Also search the device's local songs: `search3` only returns
        // Subsonic content, so local matches are added to the results here.
        val q = query.trim()
        fun match(s: Song) = s.title?.contains(q, true) == true ||
                s.artist?.contains(q, true) == true ||
                s.album?.contains(q, true) == true
        // Local matches are capped at 40 and appended after the server's songs.
        val localHits = _localSongs.value.filter(::match).take(40)
        // Null only when there is no server response and no local hit; otherwise local songs go
        // into the song list.
        _searchResult.value = when {
            resp == null && localHits.isEmpty() -> null
            resp == null ->
                SearchResult3(null, null, localHits)
            else ->
                resp.copy(song = (resp.song ?: emptyList()) + localHits)
        }
    } catch (e: Exception) { _error.value = e.message ?: "Search failed" }
}
