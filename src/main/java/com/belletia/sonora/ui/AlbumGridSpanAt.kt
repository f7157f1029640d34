/*
 * For index i, passes the scope and items[i] to span, returning its GridItemSpan; indexes outside
 * items throw.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.belletia.sonora.data.Album

internal class AlbumGridSpanAt(
    private val span: (LazyGridItemSpanScope?, Album?) -> GridItemSpan,
    private val items: List<Album>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int) = span(scope, items[i])
}
