/*
 * Holds the library screens. The entry list offers search, links to other routes, decades and
 * genres, and the liked screen runs inside its own nav host. There are also artist and album
 * lists, and a crate grid for one genre or decade. The grids share AlbumGrid and its full-width
 * title rows, and the keyed lists build their keys and content types from helper functions given
 * the list.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.belletia.sonora.data.Album
import com.belletia.sonora.data.Genre
import com.belletia.sonora.data.Song

/** The library's ways in: search, its views, decades and genres. */
@Composable
fun LibraryScreen(model: SonoraViewModel, nav: NavController) {
    // Widened to List<Any?> for the genre helpers below, with a null genre list treated as empty.
    val genreList: List<Any?> = model._genres.collectAsState().value.orEmpty()
    val decades = model.decades.collectAsState()
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            ListItem(
                { Text("Search artists, albums and songs") },
                Modifier.clickable { nav.navigateDistinct(Route.SEARCH) },
                leadingContent = { Icon(Icons.Filled.Search, null) },
            )
        }
        // Label and route pairs, shown in this order.
        val links = listOf("Artists" to Route.ARTISTS, "Albums" to Route.ALBUMS, "Liked" to Route.LIKED, "Stats" to Route.STATS, "Self-hosted search" to Route.SELFHOST)
        items(links.size) { ListItem({ Text(links[it].first) }, Modifier.clickable { nav.navigateDistinct(links[it].second) }) }
        item {
            SectionHeader("Decades")
            DecadesRow(decades, nav)(this)
        }
        item { SectionHeader("Genres") }
        // The key lambda casts each entry to Genre and takes its value.
        val key = GenreItemKey({ (it as Genre).value }, genreList)
        // When the key helper gives null for an entry, that row is keyed by its index instead.
        items(genreList.size, { key(it) ?: it }, GenreItemContentType(NoGenreContentType, genreList)) { with(GenreItem(genreList, nav)) { invoke(it) } }
    }
}

/** Starred albums and songs. */
@Composable
fun LikedScreen(model: SonoraViewModel) {
    // Root opens this screen without its nav controller, so the albums it opens get a host here.
    val nav = rememberNavController()
    // The liked list is the start destination, and the album and artist routes carry the id in the
    // path.
    NavHost(nav, Route.LIKED) {
        composable(Route.LIKED) { LikedList(model, nav) }
        // An absent or non-numeric id draws nothing for that destination.
        composable("album/{id}") { AlbumDetailScreen(it.arguments?.getString("id")?.toIntOrNull() ?: return@composable, model, nav) }
        composable("artist/{id}") { ArtistDetailScreen(it.arguments?.getString("id")?.toIntOrNull() ?: return@composable, model, nav) }
    }
}

@Composable
private fun LikedList(model: SonoraViewModel, nav: NavController) {
    val albums = model._starredAlbums.collectAsState()
    val songs = model._starredSongs.collectAsState()
    // Songs are widened to List<Any?> for the favourites helpers.
    val list: List<Any?> = songs.value
    // Keyed to Unit, the starred load runs once each time this list enters composition.
    LaunchedEffect(Unit) { model.loadStarred() }
    LazyColumn(Modifier.fillMaxSize()) {
        // The album header and rail appear only when there are starred albums, while the songs
        // header always shows.
        if (albums.value.isNotEmpty()) {
            item { SectionHeader("Albums") }
            item { LikedAlbumsRail(albums, model, nav)(this) }
        }
        item { with(LikedSongsHeader(model, songs)) { invoke() } }
        // With no songs, this message stands where the song rows would be.
        if (list.isEmpty()) item { CenterMessage("Songs you like show here") }
        // Song ids key the rows, and the index stands in when the key helper gives null.
        val key = FavouritesItemKey({ _, song -> (song as Song).id }, list)
        items(list.size, { key(it) ?: it }, FavouritesItemType(list)) { with(FavouritesItem(list, model, nav, songs)) { invoke(it) } }
    }
}

@Composable
fun ArtistsScreen(model: SonoraViewModel, nav: NavController) {
    val artists by model._artists.collectAsState()
    LazyColumn(Modifier.fillMaxSize()) {
        item { SectionHeader("Artists") }
        // Artist ids key the rows, and the index stands in when an artist or its id is null.
        val key = ArtistListKeyAt({ it?.id }, artists)
        items(artists.size, { key(it) ?: it }, ArtistListContentTypeAt(ArtistListNoContentType, artists)) { ArtistListItemContent(artists, nav)(this, it) }
    }
}

@Composable
fun AlbumsScreen(model: SonoraViewModel, nav: NavController) {
    val albums by model._albums.collectAsState()
    AlbumGrid {
        title { SectionHeader("Albums") }
        val key = AlbumGridKeyAt({ it?.id }, albums)
        // Every album takes one column, and the adaptive cells decide how many columns fit.
        items(albums.size, { key(it) ?: it }, AlbumGridSpanAt({ _, _ -> GridItemSpan(1) }, albums), AlbumGridContentTypeAt(AlbumGridNoContentType, albums)) {
            AlbumGridItemContent(albums, model, nav)(this, it)
        }
    }
}

/** The albums of a crate: one genre, or the decade from [decade]. */
@Composable
fun CrateScreen(genre: String?, decade: Int?, model: SonoraViewModel, nav: NavController) {
    // Null means still loading, which differs from an empty crate. Both states reset when genre or
    // decade changes.
    var albums by remember(genre, decade) { mutableStateOf<List<Album>?>(null) }
    // A null result from crateAlbums becomes an empty list, so the grid shows "No albums here"
    // rather than loading for good.
    LaunchedEffect(genre, decade) { albums = model.crateAlbums(genre, decade).orEmpty() }
    val list = albums.orEmpty()
    AlbumGrid {
        // A genre names the crate. Otherwise the decade gains an "s", so 1980 gives "1980s".
        title { PlayAllHeader(genre ?: "${decade}s", { model.playAlbums(list, false) }, { model.playAlbums(list, true) }) }
        if (albums == null) title { CenterMessage("Loading…") } else if (list.isEmpty()) title { CenterMessage("No albums here") }
        items(list.size, { list[it].id }) { AlbumItem(model, nav, list[it]) }
    }
}

@Composable
internal fun AlbumGrid(content: LazyGridScope.() -> Unit) = LazyVerticalGrid(
    GridCells.Adaptive(140.dp), Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp, 0.dp, 16.dp, 16.dp),
    horizontalArrangement = Arrangement.spacedBy(14.dp), verticalArrangement = Arrangement.spacedBy(14.dp), content = content,
)

/** A row across the whole grid. */
internal fun LazyGridScope.title(content: @Composable () -> Unit) = item(span = { GridItemSpan(maxLineSpan) }) { content() }
