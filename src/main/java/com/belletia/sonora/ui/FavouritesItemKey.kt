package com.belletia.sonora.ui

// Maps an index to the caller's key for the item at that index
class FavouritesItemKey(
    private val key: (index: Int, item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The item is looked up by index and passed along, so the index must lie within items.
     */
    override fun invoke(index: Int) = key(index, items[index])
}
