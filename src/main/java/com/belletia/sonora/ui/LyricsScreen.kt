package com.belletia.sonora.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The current song's lyrics, with the AI's explanation or translation streaming in above them. */
@Composable
fun LyricsScreen(model: SonoraViewModel, onClose: () -> Unit) {
    val title by model._title.collectAsState()
    val lyrics by model._lyrics.collectAsState()
    val aiOpen by model._aiOpen.collectAsState()
    val aiText by model._aiText.collectAsState()
    val aiBusy by model._aiBusy.collectAsState()
    val mode by model._aiMode.collectAsState()
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Without a title the header reads "Lyrics".
                Text(title ?: "Lyrics", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                IconButton(onClose) { Icon(Icons.Filled.Close, "Close lyrics") }
            }
            // This is a local copy because the delegated property can't be smart-cast after the
            // null check.
            val text = lyrics
            if (text == null) {
                Text("No lyrics for this song", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Returning early leaves out the AI buttons and panel when there are no lyrics.
                return@Column
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons are disabled while a request runs, so only one AI request at a time
                // starts from here.
                Button({ model.lyricsAi("explain") }, enabled = !aiBusy) { Text("Explain") }
                OutlinedButton({ model.lyricsAi("translate") }, enabled = !aiBusy) { Text("Translate") }
            }
            // The AI panel sits above the lyrics, and the divider separates them.
            if (aiOpen) {
                // Any mode other than "translate" is labelled Explanation.
                Text(if (mode == "translate") "Translation" else "Explanation", style = MaterialTheme.typography.labelLarge)
                // "Thinking…" shows only before the first streamed text arrives.
                if (aiBusy && aiText.isEmpty()) Text("Thinking…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                MarkdownText(aiText)
                HorizontalDivider()
            }
            Text(text, style = MaterialTheme.typography.bodyLarge)
        }
    }
}
