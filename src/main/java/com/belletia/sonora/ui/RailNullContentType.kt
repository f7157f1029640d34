package com.belletia.sonora.ui

// Default content type for rail items: none.
object RailNullContentType : (Any?) -> Nothing? {
    /**
     * Every item shares one null type, so all rail items are treated alike.
     */
    override fun invoke(item: Any?): Nothing? = null
}
