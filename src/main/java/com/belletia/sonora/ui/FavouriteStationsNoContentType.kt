package com.belletia.sonora.ui

// Yields null for any item.
object FavouriteStationsNoContentType : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, so any item, including null, gives null.
     */
    override fun invoke(item: Any?) = null
}
