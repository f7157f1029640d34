/*
 * Maps an index to contentType(items[i]); an index outside items throws IndexOutOfBoundsException.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.Artist

internal class ArtistListContentTypeAt(
    private val contentType: (Artist) -> Any?,
    private val items: List<Artist>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
