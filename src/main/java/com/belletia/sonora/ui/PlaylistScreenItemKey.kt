/*
 * Turns an index into a list key computed from that index and its song.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.Song

class PlaylistScreenItemKey(
    private val key: (Int, Song) -> Any,
    private val items: List<Song>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
