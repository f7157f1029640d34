/*
 * Maps an index to contentType(items[i]); an index outside items throws IndexOutOfBoundsException.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.Album

internal class AlbumGridContentTypeAt(
    private val contentType: (Album) -> Any?,
    private val items: List<Album>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
