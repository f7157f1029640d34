/*
 * Maps an index to the key of the item at that index.
 */
package com.belletia.sonora.ui

class StarredAlbumsKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
