/*
 * Builds a weighted taste profile by summing per-artist, per-genre and per-decade scores. Entries
 * in albums add 3 each, recent and starred albums add 2, and starred songs add 1.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.Album
import com.belletia.sonora.data.Song

internal fun buildTaste(
    albums: List<Album>,
    recent: List<Album>,
    starredSongs: List<Song>,
    starredAlbums: List<Album>,
): SonoraViewModel.Taste {
    val artists = HashMap<String, Int>()
    val genres = HashMap<String, Int>()
    val decades = HashMap<Int, Int>()
    fun add(a: String?, g: String?, y: Int?, weight: Int) {
        // Null or blank values add nothing. merge sums the weights, so an artist on two entries of
        // albums scores 3 + 3 = 6.
        a?.takeIf { it.isNotBlank() }?.let { artists.merge(it, weight) { x, y -> x + y } }
        g?.takeIf { it.isNotBlank() }?.let { genres.merge(it, weight) { x, y -> x + y } }
        // Years of 1000 or below are ignored. Other years fall into their decade, so 1994 adds to
        // 1990.
        y?.takeIf { it > 1000 }?.let { decades.merge((it / 10) * 10, weight) { x, y -> x + y } }
    }
    albums.forEach { add(it.artist, it.genre, it.year, 3) }
    recent.forEach { add(it.artist, it.genre, it.year, 2) }
    starredAlbums.forEach { add(it.artist, it.genre, it.year, 2) }
    starredSongs.forEach { add(it.artist, it.genre, it.year, 1) }
    return SonoraViewModel.Taste(artists, genres, decades)
}
