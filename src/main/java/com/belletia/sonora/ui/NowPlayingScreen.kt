package com.belletia.sonora.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Lyrics
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * The full player over everything: artwork (a tap shows the lyrics in its place), swipes to skip,
 * show lyrics or close, the position, the transport, and links to the album and the artist.
 */
@Composable
fun NowPlayingScreen(
    model: SonoraViewModel, onClose: () -> Unit, onQueue: () -> Unit, onLyrics: () -> Unit, onInsights: () -> Unit,
    onSimilar: () -> Unit, onAlbum: (String) -> Unit, onArtist: (String) -> Unit,
) {
    val title by model._title.collectAsState()
    val artist by model._artist.collectAsState()
    val album by model._albumTitle.collectAsState()
    // The values kept as State here are handed to helper objects that read them later, so they see
    // current values.
    val albumId = model._albumId.collectAsState()
    val artistId by model._artistId.collectAsState()
    val artwork = model._artwork.collectAsState()
    val isLive = model._isLive.collectAsState()
    val playing by model._isPlaying.collectAsState()
    val repeat = model._repeatMode.collectAsState()
    val shuffle = model._shuffle.collectAsState()
    val lyrics by model._lyrics.collectAsState()
    val currentId by model._currentId.collectAsState()
    val queue by model._queue.collectAsState()
    val starred by model._starredSongs.collectAsState()
    // This is null when the current id isn't in the queue, and the star button is then hidden.
    val song = queue.firstOrNull { it.id == currentId }
    // The inline lyrics flag has no key, so it stays on across song changes while this screen is
    // shown.
    val showLyricsInline = remember { mutableStateOf(false) }
    val drag = NowPlayingDragGestures(model, onClose, onAlbum, showLyricsInline, isLive, albumId)
    // Both are remembered once. They hold States, so they need no rebuild when the values change.
    val tap = remember { NowPlayingLyricsTap(isLive, showLyricsInline) }
    val artworkImage = remember { NowPlayingArtwork(artwork) }
    // The player reports its position only when asked, so it is read twice a second.
    var position by remember { mutableFloatStateOf(0f) }
    // Keyed on the song, so a new song restarts polling and reads its position at once. The loop
    // ends when the screen leaves.
    LaunchedEffect(currentId) {
        while (true) {
            // Without a controller the position reads 0.
            position = (model.controller?.currentPosition ?: 0L).toFloat()
            delay(500)
        }
    }
    // A missing or zero duration becomes 1, so the slider range is never empty (0 gives 0f..1f).
    // It is read at composition, and the half-second position updates recompose, so it catches up.
    val duration = (model.controller?.duration ?: 0L).coerceAtLeast(1L).toFloat()
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().pointerInput(onClose, onAlbum) { drag(this) }.padding(horizontal = 24.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(Modifier.fillMaxWidth()) {
                IconButton(onClose) { Icon(Icons.Filled.KeyboardArrowDown, "Close player") }
                Spacer(Modifier.weight(1f))
                IconButton(onLyrics) { Icon(Icons.Filled.Lyrics, "Lyrics") }
                IconButton(onInsights) { Icon(Icons.Filled.AutoAwesome, "Insights") }
                IconButton(onSimilar) { Icon(Icons.Filled.Explore, "Similar songs") }
                IconButton(onQueue) { Icon(Icons.AutoMirrored.Filled.QueueMusic, "Queue") }
            }
            // Taps are caught only on the artwork box, not the controls.
            Box(Modifier.fillMaxWidth().weight(1f).padding(vertical = 16.dp).pointerInput(Unit) { tap(this) }) {
                if (showLyricsInline.value) {
                    Text(lyrics ?: "No lyrics for this song", Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                        style = MaterialTheme.typography.titleMedium)
                } else {
                    artworkImage()
                }
            }
            Text(title.orEmpty(), style = MaterialTheme.typography.titleLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The artist name is clickable only when an artist id is known.
            Text(artist.orEmpty(), Modifier.clickable(artistId != null) { artistId?.let(onArtist) }, color = MaterialTheme.colorScheme.primary)
            album?.let { Text(it, Modifier.clickable(albumId.value != null) { albumId.value?.let(onAlbum) }) }
            if (!isLive.value) {
                // Clamped because the polled position can briefly pass the duration. A drag seeks
                // on every change and moves the thumb before the next poll. Live streams have no
                // slider.
                Slider(position.coerceIn(0f, duration), { position = it; model.controller?.seekTo(it.toLong()) }, valueRange = 0f..duration)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                IconButton(model::toggleShuffle) { NowPlayingShuffleIcon(shuffle)() }
                IconButton(model::previous) { Icon(Icons.Filled.SkipPrevious, "Previous") }
                IconButton(model::togglePlay) { Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (playing) "Pause" else "Play") }
                IconButton(model::next) { Icon(Icons.Filled.SkipNext, "Next") }
                IconButton(model::cycleRepeat) { NowPlayingRepeatIcon(repeat)() }
                // Songs with ids starting "local-" get no star button. Starred state comes from
                // matching ids in the starred list.
                if (song != null && !song.id.startsWith("local-")) {
                    val isStarred = starred.any { it.id == song.id }
                    IconButton({ model.toggleStar(song) }) {
                        Icon(if (isStarred) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, if (isStarred) "Unstar" else "Star")
                    }
                }
            }
        }
    }
}
