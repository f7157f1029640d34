/*
 * Gives every item a null content type, whatever the item is.
 */
package com.belletia.sonora.ui

object NoGenreContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
