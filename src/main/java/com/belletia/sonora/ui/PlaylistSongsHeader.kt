/*
 * Draws the heading block for a playlist's song list: its name, a song count, and buttons to play
 * or shuffle. Both buttons pass the songs list given at construction to the view model, so the
 * count shown and the songs that play come from the same list.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belletia.sonora.data.PlaylistWithSongs
import com.belletia.sonora.data.Song

class PlaylistSongsHeader(private val playlist: PlaylistWithSongs, private val songs: List<Song>, private val vm: SonoraViewModel) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // A null playlist name shows the fallback label instead.
        val name = playlist.name ?: "Playlist"
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            // The count is the size of the passed songs list, not read from the playlist object; a
            // list of three songs shows "3 songs".
            Text(
                text = "${songs.size} songs",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Play starts at index 0, so playback begins with the first song of the list.
                Button(
                    onClick = { vm.playSongs(songs, 0) },
                    content = ComposableSingletonsPlaylistsScreen.playContent
                )
                // Shuffle hands over the whole list and leaves the ordering to the view model's
                // shufflePlay.
                OutlinedButton(
                    onClick = { vm.shufflePlay(songs) },
                    content = ComposableSingletonsPlaylistsScreen.shuffleContent
                )
            }
        }
        return
    }
}
