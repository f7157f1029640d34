/*
 * Looks up the item at each index and returns the caller's content type for it.
 */
package com.belletia.sonora.ui

class GenreItemContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
