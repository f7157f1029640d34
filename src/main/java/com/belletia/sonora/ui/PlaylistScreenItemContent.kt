/*
 * Draws one playlist row by handing the song at the given index in items to SongItem. It also
 * passes the songs list and a remove action tied to this playlist, and it hides the row number.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.belletia.sonora.data.Song

class PlaylistScreenItemContent(
    private val items: List<Song>,
    private val vm: SonoraViewModel,
    private val nav: NavController,
    private val songs: List<Song>,
    private val playlistId: String,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val song = items[index]
        // The action is keyed on index as well, so a row that shifts to a new position gets a
        // fresh action with its new index instead of the old one.
        val onRemove = remember(vm, playlistId, index) {
                PlaylistRemoveAction(vm = vm, playlistId = playlistId, index = index)
            }
        SongItem(
            vm = vm,
            nav = nav,
            song = song,
            songs = songs,
            index = index,
            showIndex = false,
            trailing = onRemove,
            trailingDesc = "Remove from playlist",
        )
    }
}
