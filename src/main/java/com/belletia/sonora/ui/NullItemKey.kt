package com.belletia.sonora.ui

// Default per-item lambda for the lazy list: yields null for every item.
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Returning null leaves items unkeyed, so the list falls back to positional identity.
     */
    override fun invoke(item: Any?): Any? = null
}
