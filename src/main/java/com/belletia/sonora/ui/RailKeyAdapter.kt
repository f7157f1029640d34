/*
 * Turns a per-album key function into an index-based lookup, as lazy lists expect.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.Album

class RailKeyAdapter(
    private val key: (Album) -> Any,
    private val items: List<Album>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
