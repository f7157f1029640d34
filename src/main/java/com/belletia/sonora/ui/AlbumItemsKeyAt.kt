/*
 * Turns a per-album key function into an index-based key lookup over items.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.Album

class AlbumItemsKeyAt(
    private val key: (Album) -> Any,
    private val items: List<Album>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
