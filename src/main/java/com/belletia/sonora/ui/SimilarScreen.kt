/*
 * Lists songs similar to a seed song. Loading starts once when the screen is entered, and the view
 * model's flows fill the header, the status message and the rows.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavController

/** Songs like the current one: those in the library play, the others are suggestions to look for. */
@Composable
fun SimilarScreen(model: SonoraViewModel, nav: NavController) {
    val similar by model._similar.collectAsState()
    val seed by model._similarSeed.collectAsState()
    val loading by model._similarLoading.collectAsState()
    // The key is Unit, so the search starts once per entry into the screen, not on each
    // recomposition. It is called with no title or artist.
    LaunchedEffect(Unit) { model.loadSimilarSongs() }
    // Only library songs form the list that plays, so a row's index is its place among playable
    // songs, not among all rows. For example, rows [A, x, B], with x not in the library, give [A,
    // B], and tapping B plays index 1.
    val playable = similar.mapNotNull { it.inLibrary }
    LazyColumn {
        item { SectionHeader("Similar to ${seed ?: "this song"}") }
        if (loading) item { CenterMessage("Finding similar songs…") }
        else if (similar.isEmpty()) item { CenterMessage(if (model.aiReady) "Nothing similar found" else "Set an AI base URL and model in Settings") }
        items(similar) { item ->
            val song = item.inLibrary
            if (song != null) SongItem(model, nav, song, playable, playable.indexOf(song), false)
            else ListItem(headlineContent = { Text(item.title) }, supportingContent = { Text("${item.artist} · not in your library") })
        }
    }
}
