package com.belletia.sonora.ui

// Maps an item index to the content type computed by the given function.
class FavouriteStationsContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws; contentType receives the element, not the index.
     */
    override fun invoke(index: Int) = contentType.invoke(items.get(index))
}
