/*
 * Turns an item-based content type function into the index-based form that lazy lists take.
 */
package com.belletia.sonora.ui

class StarredAlbumsContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
