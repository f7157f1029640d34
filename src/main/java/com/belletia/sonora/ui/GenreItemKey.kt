package com.belletia.sonora.ui

// Maps an index to the caller's key for the item at that index
class GenreItemKey(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Only the item reaches the key function; the index is used just to look it up.
     */
    override fun invoke(index: Int) = key(items[index])
}
