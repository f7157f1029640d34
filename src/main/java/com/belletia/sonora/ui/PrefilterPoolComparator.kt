/*
 * Orders songs by descending prefilter pool score. Each score comes from the genre, year, artist
 * and view model given to the constructor.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.Song

class PrefilterPoolComparator(
    private val genre: String?,
    private val year: Int?,
    private val model: SonoraViewModel,
    private val artist: String?,
) : Comparator<Song> {
    override fun compare(a: Song, b: Song): Int {
        val aScore = SonoraViewModel.prefilterPoolScore(
            genre, year, model, artist, a,
        )
        val bScore = SonoraViewModel.prefilterPoolScore(
            genre, year, model, artist, b,
        )
        // The arguments are swapped so higher scores come first; both scores are recomputed on
        // every comparison.
        return compareValues(bScore, aScore)
    }
}
