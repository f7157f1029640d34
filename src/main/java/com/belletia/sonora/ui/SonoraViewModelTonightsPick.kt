/*
 * Chooses one album per calendar day from recentAlbums, or from albums when that list is empty,
 * using the epoch day as the index so the choice stays fixed all day. Albums are ranked by artist
 * weight × 3 + genre weight × 2 + decade weight.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.Album
import java.time.LocalDate

internal fun SonoraViewModel.tonightsPick(): Album? {
    val pool = recentAlbums.ifEmpty { albums }
    if (pool.isEmpty()) return null
    val dayKey = LocalDate.now().toEpochDay()
    // No taste yet: pick deterministically by day.
    if (taste.isEmpty()) return pool[dayKey.mod(pool.size.toLong()).toInt()]
    // The sort is stable, so albums with equal scores keep their pool order.
    val scored = pool.sortedByDescending { a ->
        val am = taste.artists[a.artist] ?: 0
        val gm = taste.genres[a.genre] ?: 0
        val ym = a.year?.takeIf { it > 1000 }
            ?.let { taste.decades[(it / 10) * 10] } ?: 0
        am * 3 + gm * 2 + ym
    }
    // Every third day pick from albums outside the taste profile;
    // otherwise from the 40 best matches.
    val candidates: List<Album> =
        if (dayKey.mod(3L) == 2L) scored.filter { a ->
            val sc = (taste.artists[a.artist] ?: 0) * 3 +
                (taste.genres[a.genre] ?: 0) * 2 +
                (a.year?.takeIf { it > 1000 }
                    ?.let { taste.decades[(it / 10) * 10] } ?: 0)
            sc == 0
        }.ifEmpty { scored }
        else scored.take(40)
    // For example, day 19000 with 40 candidates gives 19000 mod 40 = 0, which picks the top match.
    return candidates[dayKey.mod(candidates.size.toLong()).toInt()]
}
