/*
 * Click callback that opens the route playlist/ followed by the captured playlist's id, for
 * example playlist/42.
 */
package com.belletia.sonora.ui

import androidx.navigation.NavController
import com.belletia.sonora.data.Playlist

internal class PlaylistsScreenNavigateToPlaylist(
    private val nav: NavController,
    private val pl: Playlist,
) : Function0<Unit> {
    override fun invoke() {
        nav.navigate("playlist/${pl.id}")
    }
}
