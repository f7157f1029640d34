/*
 * Adapts a per-artist content-type function to the index-based form lazy list items expect.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.Artist

class ArtistItemsContentTypeAt(
    private val contentType: (Artist) -> Any?,
    private val items: List<Artist>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
