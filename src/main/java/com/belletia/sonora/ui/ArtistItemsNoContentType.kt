package com.belletia.sonora.ui

import com.belletia.sonora.data.Artist

// Artist rows share no content type.
object ArtistItemsNoContentType : Function1<Artist, Any?> {
    /**
     * Always null, so every artist row shares one content type.
     */
    override fun invoke(it: Artist): Any? = null
}
