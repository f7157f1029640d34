/*
 * Yields null for every index, yet still throws when the index is outside items.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.Artist

class ArtistItemsIndexedNull(
    private val items: List<Artist>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? { items[index]; return null }
}
