package com.belletia.sonora.ui

import com.belletia.sonora.data.Album

/**
 * Decide which albums count as "never played".
 *
 * When the server reports `playCount` for at least one album, that count is
 * trusted (local albums are skipped); otherwise albums whose IDs appear in
 * [everPlayedAlbumIds] are excluded.
 */
internal fun neverPlayed(
    all: List<Album>,
    everPlayedAlbumIds: Set<String>,
): List<Album> = when {
    all.isEmpty() -> emptyList()
    // One album with a reported play count switches every album to the count rule; a missing count
    // there counts as zero.
    all.any { it.playCount != null } ->
        all.filter { !it.id.startsWith("localalbum-") && (it.playCount ?: 0) == 0 }
    else ->
        all.filter { it.id !in everPlayedAlbumIds }
}
