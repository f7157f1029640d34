/*
 * Holds a saved playback queue with its current index, offset, repeat mode and shuffle flag, and
 * can trim it to the tracks that still have a stream URL on a given server.
 */
package com.belletia.sonora.data

data class WorkstationPlaybackSnapshot(
    val tracks: List<WorkstationTrack>,
    val index: Int = 0,
    val positionMs: Long = 0L,
    val repeatMode: Int = 0,
    val shuffle: Boolean = false
) {
    // Drops tracks without a stream URL and re-points the index at the previously current track.
    fun playable(connection: ServerConnection): WorkstationPlaybackSnapshot? {
        // An out-of-range index gives a null id here, so the result starts at index 0.
        val current = tracks.getOrNull(index)?.id
        val kept = tracks.filter { track -> track.streamUrl(connection.baseUrl) != null }
        if (kept.isEmpty()) return null
        // If the current track was dropped, playback falls back to the first kept track; e.g. [a
        // without URL, b, c] with index 2 keeps [b, c] and maps index to 1.
        val mapped = kept.indexOfFirst { track -> track.id == current }.takeIf { position -> position >= 0 } ?: 0
        // The offset survives only when the same track is still current; otherwise it restarts at
        // 0, and a repeat mode outside 0..2 becomes 0.
        return copy(
            tracks = kept,
            index = mapped,
            positionMs = if (kept[mapped].id == current) positionMs.coerceAtLeast(0L) else 0L,
            repeatMode = repeatMode.takeIf { mode -> mode in 0..2 }
                ?: 0
        )
    }
}
