/*
 * Provides the header for song search results, labelled with the result count, such as Songs (12)
 * for twelve songs.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belletia.sonora.data.Song

internal class SongsHeaderSection(
    private val songs: List<Song>,
    private val vm: SonoraViewModel,
    private val query: String,
) {
    val content: @Composable LazyItemScope.() -> Unit = {
        PlayAllHeader("Songs (${songs.size})", {
                    // Both actions save the query before playback starts and differ only in the
                    // flag passed to playSearchSongs.
                    vm.addRecentSearch(query)
                    vm.playSearchSongs(false)
        }, {
                    vm.addRecentSearch(query)
                    vm.playSearchSongs(true)
        })
    }
}
