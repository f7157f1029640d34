package com.belletia.sonora.ui

import com.belletia.sonora.data.Album

// Orders albums by descending score; albums without a score count as 0.
class AlbumScoreComparator(
    private val scores: HashMap<String, Int>,
) : Comparator<Album> {
    /**
     * Ids missing from scores count as 0, so they rank below positive scores and above negative
     * ones.
     */
    override fun compare(a: Album, b: Album): Int {
        // Reading b before a gives descending order; equal scores compare as 0.
        val bScore = scores[b.id] ?: 0
        val aScore = scores[a.id] ?: 0
        return compareValues(bScore, aScore)
    }
}
