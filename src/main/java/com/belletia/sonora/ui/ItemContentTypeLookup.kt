package com.belletia.sonora.ui

/** Per-item [LazyListScope.items] contentType for a positional list. */
internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Null content type is allowed and groups all such items together for reuse.
     */
    override fun invoke(j: Int): Any? = contentType(items[j])
}
