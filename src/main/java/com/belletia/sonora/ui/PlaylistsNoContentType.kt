package com.belletia.sonora.ui

// Default content type for the playlist rows: null for every item.
internal object PlaylistsNoContentType : (Any?) -> Any? {
    /**
     * Null content type groups all rows together for reuse.
     */
    override fun invoke(item: Any?): Any? = null
}
