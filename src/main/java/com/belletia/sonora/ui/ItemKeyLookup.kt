package com.belletia.sonora.ui

/** Per-item key for a positional list: item j keyed from key(items[j]). */
internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Key must be non-null and unique per item, or the lazy list rejects it.
     */
    override fun invoke(j: Int): Any = key(items[j])
}
