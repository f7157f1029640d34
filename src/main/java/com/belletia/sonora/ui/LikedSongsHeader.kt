package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.belletia.sonora.data.Song

/** Header item with Play All and Shuffle actions for the favourite songs */
internal class LikedSongsHeader(
    private val vm: SonoraViewModel,
    private val songs: State<List<Song>>
) {
    /**
     * This is an extension on the item scope, so callers reach it through with(...) { invoke() }.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Both actions read the favourites from songs only when tapped, so they play the list
        // current at that moment; Play All starts at position zero.
        PlayAllHeader("Songs",
            { vm.playSongs(favouritesSongs(songs), 0) },
            { vm.shufflePlay(favouritesSongs(songs)) })
    }
}
