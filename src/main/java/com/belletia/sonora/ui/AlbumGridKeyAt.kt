/*
 * Turns an index into a key by applying key to items[i].
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.Album

internal class AlbumGridKeyAt(
    private val key: (Album?) -> Any?,
    private val items: List<Album>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = key(items[i])
}
