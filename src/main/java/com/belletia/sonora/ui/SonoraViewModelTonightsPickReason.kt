/*
 * Explains a pick by naming its strongest match: artist first, then genre, then decade.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.Album

internal fun SonoraViewModel.tonightsPickReason(album: Album?): String? {
    val a = album ?: return null
    // No reason without a taste profile.
    if (taste.isEmpty()) return null
    val am = taste.artists[a.artist] ?: 0
    val gm = taste.genres[a.genre] ?: 0
    val ym = a.year?.takeIf { it > 1000 }
        ?.let { taste.decades[(it / 10) * 10] } ?: 0
    return when {
        am > 0 -> "Because ${a.artist} keeps landing on your turntable"
        gm > 0 -> "Because you've been deep in ${a.genre?.lowercase()} lately"
        // ym can only be positive when year is non-null and above 1000.
        ym > 0 -> "Because the ${(a.year!! / 10) * 10}s keep pulling you back"
        else -> "Something different — trust the counter"
    }
}
