/*
 * Shows one album as tonight's pick, combining it with three pieces of shared state: whether it is
 * still unplayed, an exact flag and a reason text. Play, open and insights actions are passed to
 * TonightsPick as remembered lambdas.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavController

import com.belletia.sonora.data.Album

internal class TonightsPickItem(
    private val album: Album,
    private val vm: SonoraViewModel,
    private val nav: NavController,
    private val unplayedState: State<List<Album>?>,
    private val exactState: State<Boolean?>,
    private val pickReasonState: State<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        val unplayed = unplayedAlbums(unplayedState)
        // never is true only when an album with the same id appears in the unplayed list.
        val never = unplayed.any { it.id == album.id }
        val exact = exactFlag(exactState)
        val reason = pickReason(pickReasonState)
        // Plays just this album, wrapped in a one-item list.
        val onPlay = remember(vm, album) { { vm.playAlbums(listOf(album), false) } }
        val onOpen = remember(nav, album) { { nav.navigateDistinct("album/${album.id}") } }
        // Opens insights from the album's artist and name, with null passed as the first argument.
        val onInsights = remember(vm, album) { { vm.openInsights(null, album.artist, album.name) } }
        TonightsPick(
            album = album,
            never = never,
            exact = exact,
            reason = reason,
            onPlay = onPlay,
            onOpen = onOpen,
            onInsights = onInsights,
        )
    }
}
