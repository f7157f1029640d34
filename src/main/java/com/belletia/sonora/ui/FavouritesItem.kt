/*
 * Draws the favourites row at one list index by treating that entry as a Song and passing it to
 * SongItem.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavController

import com.belletia.sonora.data.Song

/** Renders one favourite song row */
class FavouritesItem(
    private val items: List<Any?>,
    private val vm: SonoraViewModel,
    private val nav: NavController,
    private val songs: State<List<Song>>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The cast throws unless the entry at this index is a Song.
        val song = items[index] as Song
        SongItem(vm, nav, song, favouritesSongs(songs), index, false)
    }
}
