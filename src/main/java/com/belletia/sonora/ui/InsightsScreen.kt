/*
 * Fills the screen with the view model's insight text, under a header naming the album and artist
 * and a close button. Three flows drive it: the target, the text so far and a busy flag. The text
 * is drawn as markdown in a column that scrolls as it grows.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The AI's notes on a song or an album, streaming in. */
@Composable
fun InsightsScreen(model: SonoraViewModel, onClose: () -> Unit) {
    val target by model.insightTarget.collectAsState()
    val text by model._insightText.collectAsState()
    val busy by model._insightBusy.collectAsState()
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Insights", style = MaterialTheme.typography.titleLarge)
                    // Either part may be null and is then left out, so with no target the line is
                    // empty.
                    Text(listOfNotNull(target?.album, target?.artist).joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                IconButton(onClose) { Icon(Icons.Filled.Close, "Close insights") }
            }
            // The placeholder shows only while busy and before any text has arrived. After that,
            // MarkdownText carries the growing text alone.
            if (busy && text.isEmpty()) Text("Thinking…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            MarkdownText(text)
        }
    }
}
