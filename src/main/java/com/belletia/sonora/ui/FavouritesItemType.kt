/*
 * Gives every index the same null content type.
 */
package com.belletia.sonora.ui

class FavouritesItemType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = items[index]?.let { null }
}
