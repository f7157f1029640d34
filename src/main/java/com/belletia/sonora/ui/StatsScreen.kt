/*
 * Shows the taste summary as one scrolling list: a header, a message when the summary is empty,
 * then ranked sections for artists, genres and decades. StatsScreen collects the model's taste
 * flow and hands each map to tasteSection, which adds items straight into the LazyColumn scope.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/** The taste summary: artists, genres and decades by their weight in the library and listening. */
@Composable
fun StatsScreen(model: SonoraViewModel, nav: NavController) {
    val taste by model._taste.collectAsState()
    LazyColumn(Modifier.fillMaxWidth()) {
        item { SectionHeader("Your taste") }
        // The sections below still run after this message. Each one adds nothing when its own map
        // is empty.
        if (taste.isEmpty()) item { CenterMessage("Nothing to sum up yet") }
        tasteSection("Top artists", taste.artists) { it }
        tasteSection("Top genres", taste.genres) { it }
        // Decade keys get an s appended, so 1990 shows as 1990s. Artist and genre keys show
        // unchanged.
        tasteSection("Decades", taste.decades) { "${it}s" }
    }
}

/**
 * Adds a title and its rows to the caller's list. An empty map adds neither, so no title appears
 * without rows.
 */
private fun <K> LazyListScope.tasteSection(title: String, weights: Map<K, Int>, label: (K) -> String) {
    if (weights.isEmpty()) return
    item { Text(title, Modifier.padding(start = 16.dp, top = 12.dp), style = MaterialTheme.typography.labelLarge) }
    // Shows at most ten entries, in the order byCountDescending returns, and splits each entry
    // into its key and weight.
    items(weights.byCountDescending().take(10)) { (key, weight) ->
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
            Text(label(key), Modifier.weight(1f))
            Text("$weight", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
