package com.belletia.sonora.ui

// Yields null for any item.
object FavouriteStationsNoContentType : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, so any item, including null, gives null.
     */
    override fun invoke(p1: Any?) = null
}
