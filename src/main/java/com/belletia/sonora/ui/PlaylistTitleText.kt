/*
 * Shows the playlist name from a Compose State as a title; reading the state makes it recompose
 * when the playlist changes, and a null playlist or name shows the fallback label.
 */
package com.belletia.sonora.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextOverflow
import com.belletia.sonora.data.PlaylistWithSongs

class PlaylistTitleText(private val pl: State<PlaylistWithSongs?>) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        val name = pl.value?.name ?: "Playlist"
        // Long names are cut to one line ending in an ellipsis.
        Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis)
        return
    }
}
