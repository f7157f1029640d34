package com.belletia.sonora.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** The current song above the tabs; a tap or an upward swipe opens the full player. */
@Composable
fun MiniPlayer(model: SonoraViewModel, onOpen: () -> Unit) {
    val title by model._title.collectAsState()
    val artist by model._artist.collectAsState()
    val artwork by model._artwork.collectAsState()
    val playing = model._isPlaying.collectAsState()
    // Built once and given the State rather than its value, so it is not rebuilt when playback
    // toggles.
    val playIcon = remember { MiniPlayIconContent(playing) }
    // This is rebuilt each composition, but pointerInput restarts gesture detection only when
    // onOpen changes.
    val expand = MiniPlayerExpandDrag(onOpen)
    Surface(tonalElevation = 3.dp) {
        // clickable comes before padding, so the padded edge of the row also opens the player.
        Row(
            Modifier.fillMaxWidth().pointerInput(onOpen) { expand(this) }.clickable(onClick = onOpen).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            UrlArt(artwork, Modifier.size(40.dp))
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                // A missing title or artist shows as an empty line, and long ones are cut to one
                // line.
                Text(title.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(artist.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
            // Taps on these buttons go to the buttons, not to the row's open action.
            IconButton(model::togglePlay) { playIcon() }
            IconButton(model::next) { Icon(Icons.Filled.SkipNext, "Next") }
        }
    }
}
