/*
 * Draws the header above the starred songs, with a play-all button and a shuffle button that both
 * hand the starred songs to the view model.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.belletia.sonora.data.Song

internal class PlaylistsScreenStarredSongsHeader(
    private val vm: SonoraViewModel,
    private val starredSongsState: State<List<Song>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        val title = "Favourite songs"
        // Both callbacks read the state when clicked, not when composed, so the remembered lambdas
        // still see list changes without being rebuilt. Play all starts from the first song.
        val onPlayAll = remember(vm, starredSongsState) {
                {
                    vm.playSongs(songs = starredSongsState.value, startIndex = 0)
                    Unit
                }
            }
        val onShuffle = remember(vm, starredSongsState) {
                {
                    vm.shufflePlay(songs = starredSongsState.value)
                    Unit
                }
            }
        PlayAllHeader(title = title, onPlayAll = onPlayAll, onShuffle = onShuffle)
    }
}
