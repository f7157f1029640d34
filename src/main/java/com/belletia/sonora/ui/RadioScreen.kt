package com.belletia.sonora.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

private val radioGenres = listOf("pop", "rock", "jazz", "classical", "electronic", "folk", "news")

/** Internet radio: favourites, the most played stations or a genre's, and station search. */
@Suppress("UNCHECKED_CAST")
@Composable
fun RadioScreen(model: SonoraViewModel) {
    val stations by model._stations.collectAsState()
    val loading by model._radioLoading.collectAsState()
    val genre by model._radioGenre.collectAsState()
    val favs = model._favStations.collectAsState()
    var query by rememberSaveable { mutableStateOf("") }
    LaunchedEffect(Unit) { if (model._stations.value.isEmpty()) model.loadStations() }
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            OutlinedTextField(
                query,
                { query = it },
                Modifier.fillMaxWidth().padding(16.dp),
                label = { Text("Search stations") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { model.findStations(query) }),
            )
        }
        item {
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item { FilterChip(genre == null, { model.loadStations() }, { Text("Top") }) }
                items(radioGenres.size) { i ->
                    val g = radioGenres[i]
                    FilterChip(genre == g, { model.loadStations(g) }, { Text(g) })
                }
            }
        }
        val favourites = favs.value
        if (favourites.isNotEmpty()) {
            item { SectionHeader("Favourites") }
            items(
                favourites.size,
                itemKey({ "fav_${it.stationuuid}" }, favourites),
                itemContentType(nullContentType(), favourites),
                FavouriteStationListItem(favourites, model) as @Composable LazyItemScope.(Int) -> Unit,
            )
        }
        item { SectionHeader(genre?.let { "Stations · $it" } ?: "Stations") }
        when {
            loading -> item { CenterMessage("Loading…") }
            stations.isEmpty() -> item { CenterMessage("No stations found") }
            else -> items(
                stations.size,
                itemKey({ it.stationuuid }, stations),
                itemContentType(nullContentType(), stations),
                StationListItem(stations, model, favs) as @Composable LazyItemScope.(Int) -> Unit,
            )
        }
    }
}
