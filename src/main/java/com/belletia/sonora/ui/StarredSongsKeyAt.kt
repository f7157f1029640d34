package com.belletia.sonora.ui

// Maps an item index to the key computed by the given function.
class StarredSongsKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws; key receives the element, never the index.
     */
    override fun invoke(index: Int) = key.invoke(items.get(index))
}
