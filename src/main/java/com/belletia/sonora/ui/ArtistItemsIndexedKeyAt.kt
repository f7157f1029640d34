/*
 * Builds an index-based key lookup whose key function receives both the position and the artist.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.Artist

class ArtistItemsIndexedKeyAt(
    private val key: (Int, Artist) -> Any,
    private val items: List<Artist>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
