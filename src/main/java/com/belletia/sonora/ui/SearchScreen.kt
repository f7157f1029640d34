package com.belletia.sonora.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/** Search of the server's library and the device's own songs. */
@Composable
fun SearchScreen(model: SonoraViewModel, nav: NavController) = SearchBody(model, nav, serverOnly = false)

/** The same search against the Subsonic server only, without the device's songs. */
@Composable
fun SelfHostSearchScreen(model: SonoraViewModel, nav: NavController) = SearchBody(model, nav, serverOnly = true)

@Composable
private fun SearchBody(model: SonoraViewModel, nav: NavController, serverOnly: Boolean) {
    // The full search shares its text with home's voice search.
    var local by rememberSaveable { mutableStateOf("") }
    val shared by model._query.collectAsState()
    val query = if (serverOnly) local else shared
    val result by (if (serverOnly) model._serverResult else model._searchResult).collectAsState()
    val recent by model._recentSearches.collectAsState()
    val search = { q: String ->
        if (serverOnly) {
            local = q
            model.searchServer(q)
        } else {
            model._query.value = q
            model.runSearch(q)
        }
    }
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            OutlinedTextField(
                query,
                search,
                Modifier.fillMaxWidth().padding(16.dp),
                label = { Text(if (serverOnly) "Search the server" else "Search") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { model.addRecentSearch(query) }),
            )
        }
        val r = result
        if (query.isBlank() || r == null) {
            if (recent.isNotEmpty()) {
                item { SectionHeader("Recent searches") }
                item { with(SuggestionFlow(recent, search, model)) { invoke() } }
            }
            return@LazyColumn
        }
        val songs = r.song.orEmpty()
        val artists = r.artist.orEmpty()
        val albums = r.album.orEmpty()
        if (songs.isEmpty() && artists.isEmpty() && albums.isEmpty()) item { with(NoMatchesMessage(query)) { invoke() } }
        if (songs.isNotEmpty()) {
            // The play-all pieces play the merged result, so the server-only list plays its own songs.
            if (serverOnly) {
                item { PlayAllHeader("Songs (${songs.size})", { model.playSongs(songs, 0) }, { model.shufflePlay(songs) }) }
            } else {
                item { with(SearchPlayAllItem(model, query)) { invoke() } }
                item(content = SongsHeaderSection(songs, model, query).content)
            }
            items(songs.size) { i -> SongItem(model, nav, songs[i], songs, i, false) }
        }
        if (artists.isNotEmpty()) {
            item { SectionHeader("Artists") }
            items(
                artists.size,
                if (serverOnly) ArtistItemsIndexedKeyAt({ i, a -> "$i:${a.id}" }, artists) else ArtistItemsKeyAt({ "ar_${it.id}" }, artists),
                if (serverOnly) ArtistItemsIndexedNull(artists) else ArtistItemsContentTypeAt(ArtistItemsNoContentType, artists),
                ArtistItemsContent(artists, model, query, nav).content,
            )
        }
        if (albums.isNotEmpty()) {
            item { SectionHeader("Albums") }
            item {
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    items(
                        albums.size,
                        AlbumItemsKeyAt({ "al_${it.id}" }, albums),
                        AlbumItemsContentTypeAt(AlbumItemsNoContentType, albums),
                        AlbumItemsContent(albums, model, nav).content,
                    )
                }
            }
        }
    }
}

@Composable
fun SearchChip(text: String, onClick: () -> Unit) {
    SuggestionChip(onClick = onClick, label = { Text(text) })
}

/** Plays every song found, after [onPlay]. */
@Composable
fun SearchPlayAllBar(vm: SonoraViewModel, onPlay: () -> Unit) {
    Row(Modifier.padding(horizontal = 16.dp)) {
        FilledTonalButton(onClick = {
            onPlay()
            vm.playSearchSongs(false)
        }) {
            Icon(Icons.Filled.PlayArrow, null)
            Text("Play all results")
        }
    }
}
