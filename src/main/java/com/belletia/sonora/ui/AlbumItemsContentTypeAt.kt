/*
 * Adapts a per-album content-type function to the index-based form lazy list items expect.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.Album

class AlbumItemsContentTypeAt(
    private val contentType: (Album) -> Any?,
    private val items: List<Album>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
