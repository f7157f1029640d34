/*
 * Shows an album or an artist by numeric id, loading it through a suspend call on the view model
 * and showing a waiting or failure message until it arrives. Both screens share a top row with
 * back and insights buttons, and a pair of play and shuffle buttons. The album screen lists its
 * songs in a lazy column, and the artist screen lays its albums out in AlbumGrid. Loaded keys its
 * state to the id, so a different id resets it to loading and runs the load again.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.belletia.sonora.data.Subsonic

@Composable
fun AlbumDetailScreen(id: Int, model: SonoraViewModel, nav: NavController) {
    // parts supplies the icon and button contents passed to TopRow and PlayButtons below.
    val parts = ComposableSingletonsAlbumScreen
    // The id reaches loadAlbum as a string, and "album" names the kind in the failure message.
    Loaded(id, "album", { model.loadAlbum("$id") }) { album ->
        val songs = album.song.orEmpty()
        LazyColumn(Modifier.fillMaxSize()) {
            // Album insights pass the artist and the album name, with null as the first argument.
            item { TopRow(nav, parts.backIcon, { model.openInsights(null, album.artist, album.name) }, parts.aboutIcon) }
            item {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    UrlArt(Subsonic.coverUrl(album.coverArt), Modifier.size(220.dp))
                    Text(album.name.orEmpty(), Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    // Null parts are skipped, so an album with only an artist shows just that
                    // name. Tapping opens the artist only when artistId is set.
                    Text(
                        listOfNotNull(album.artist, album.year?.toString(), album.genre).joinToString(" · "),
                        Modifier.clickable { album.artistId?.let { nav.navigateDistinct("artist/$it") } },
                        color = MaterialTheme.colorScheme.primary,
                    )
                    // Play starts at index 0 of the album's songs, and shuffle hands the same list
                    // to shufflePlay.
                    PlayButtons({ model.playSongs(songs, 0) }, parts.playContent, { model.shufflePlay(songs) }, parts.shuffleContent)
                }
            }
            // Song ids key the rows, so they must be unique within one album for the lazy list to
            // accept them.
            items(songs.size, { songs[it].id }) { SongItem(model, nav, songs[it], songs, it, true) }
            item(content = parts.bottomSpacer)
        }
    }
}

@Composable
fun ArtistDetailScreen(id: Int, model: SonoraViewModel, nav: NavController) {
    val parts = ComposableSingletonsArtistScreen
    Loaded(id, "artist", { model.loadArtist("$id") }) { artist ->
        val albums = artist.album.orEmpty()
        AlbumGrid {
            title { TopRow(nav, parts.backIcon, { model.openInsights(null, artist.name, null) }, parts.aboutIcon) }
            title {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(artist.name.orEmpty(), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text("${albums.size} albums", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // playAlbums takes false to play in order and true to shuffle.
                    PlayButtons({ model.playAlbums(albums, false) }, parts.playContent, { model.playAlbums(albums, true) }, parts.shuffleContent)
                }
            }
            // Album ids key the grid cells and must be unique within the artist.
            items(albums.size, { albums[it].id }) { AlbumItem(model, nav, albums[it]) }
        }
    }
}

/** Shows [content] once [load] has given the item for [id]; null from it means the server failed. */
@Composable
private fun <T> Loaded(id: Int, kind: String, load: suspend () -> T?, content: @Composable (T) -> Unit) {
    // Both states are keyed to id, so a new id starts again from not done and no item.
    var done by remember(id) { mutableStateOf(false) }
    var item by remember(id) { mutableStateOf<T?>(null) }
    // The effect restarts on a new id, cancelling a load still running for the old one.
    LaunchedEffect(id) {
        // item is set before done, so a result never briefly shows the failure message. A null
        // result leaves item null and done true, which does show it.
        item = load()
        done = true
    }
    when {
        // item was checked on the left of this branch, but a delegated property cannot smart-cast,
        // hence the !!.
        item != null -> content(item!!)
        done -> CenterMessage("Couldn't load this $kind")
        else -> CenterMessage("Loading…")
    }
}

@Composable
private fun TopRow(nav: NavController, back: @Composable () -> Unit, onAbout: () -> Unit, about: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth()) {
        IconButton(onClick = { nav.popBackStack() }, content = back)
        // The weighted spacer pushes the insights button to the far right.
        Spacer(Modifier.weight(1f))
        IconButton(onClick = onAbout, content = about)
    }
}

@Composable
private fun PlayButtons(onPlay: () -> Unit, play: @Composable RowScope.() -> Unit, onShuffle: () -> Unit, shuffle: @Composable RowScope.() -> Unit) {
    Row(Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // The filled button plays and the outlined one shuffles, each drawing the RowScope content
        // it is given.
        Button(onClick = onPlay, content = play)
        OutlinedButton(onClick = onShuffle, content = shuffle)
    }
}
