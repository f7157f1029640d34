package com.belletia.sonora.ui

import com.belletia.sonora.data.Album

// Default content type for album grid items: none.
internal object AlbumGridNoContentType : Function1<Album, Nothing?> {
    /**
     * Every album gets the same null type, so cells can reuse each other's composition.
     */
    override fun invoke(item: Album): Nothing? = null
}
