package com.belletia.sonora.ui

import com.belletia.sonora.data.Song

class PlaylistScreenItemContentType(
    private val items: List<Song>,
) : Function1<Int, Any?> {
    // The item is still looked up, but every row shares the null content type.
    override fun invoke(index: Int): Any? {
        // Indexing keeps the out-of-range failure the key callback also has, so both callbacks
        // reject the same indices.
        items[index]
        return null
    }
}
