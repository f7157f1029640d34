package com.belletia.sonora.ui

import com.belletia.sonora.data.Artist

// Default content type for artist list items: none.
internal object ArtistListNoContentType : Function1<Artist, Nothing?> {
    /**
     * All artist rows share the null type, so any row can reuse another's composition.
     */
    override fun invoke(item: Artist): Nothing? = null
}
