package com.belletia.sonora.ui

import com.belletia.sonora.data.Album

// Album rail items share no content type.
object AlbumItemsNoContentType : Function1<Album, Any?> {
    /**
     * Always null, so Compose treats every album item as one shared type.
     */
    override fun invoke(it: Album): Any? = null
}
