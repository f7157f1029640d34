/*
 * Draws one queue row: a position marker, the track's title and a remove button. The track is read
 * from items by index, and the row click and the remove button each use an object built from vm
 * and that index, kept with remember.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.belletia.sonora.data.WorkstationTrack

private class QueueRowContent(
    private val items: List<WorkstationTrack>,
    private val vm: WorkstationViewModel,
    private val state: WorkstationPlayerState,
)
{    @Composable
    operator fun LazyItemScope.invoke(
        index: Int,
    ) {
        // Throws if index is outside items.
        val item = items[index]
        // Rebuilt only when vm or index changes, so recompositions reuse the same click handler.
        val onClick = remember(vm, index) { QueueItemClick(vm, index) }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 20.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The current track shows a play marker; other rows show a one-based position, so
            // index 0 shows 1.
            Text(
                if (index == state.currentIndex) "▶" else (index + 1).toString(),
                Modifier.width(40.dp),
                color = MaterialTheme.colorScheme.primary,
            )
            // Weight 1 gives the title the width left after the 40 dp marker and the button.
            Text(
                item.displayTitle,
                Modifier.weight(1f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Uses the same keys as the click handler, so a row at a new index gets a new remove
            // action.
            val removeAction = remember(vm, index) { QueueItemRemove(vm, index) }
            IconButton(onClick = removeAction) {
                Icon(Icons.Rounded.Close, "移除 ${item.displayTitle}")
            }
        }
    }
}
