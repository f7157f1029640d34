/*
 * Turns an index into a key by applying key to items[i].
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.Artist

internal class ArtistListKeyAt(
    private val key: (Artist?) -> Any?,
    private val items: List<Artist>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = key(items[i])
}
