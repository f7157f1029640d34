/*
 * Turns a per-artist key function into an index-based key lookup over items.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.Artist

class ArtistItemsKeyAt(
    private val key: (Artist) -> Any,
    private val items: List<Artist>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
