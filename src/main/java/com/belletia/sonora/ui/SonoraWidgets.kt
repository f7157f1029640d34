/*
 * Shared Compose building blocks for the Sonora screens: section headers, empty-state messages,
 * album, song, artist, genre and radio station rows and cards. The artwork in these items goes
 * through UrlArt, which builds one image loader on first use, keeps it in a file-level variable
 * and reuses it for every later call. Album and song items collect the view model's selection
 * flows and tint the selected entries. Taps go to navigation or playback, and long presses go to
 * toggleSelect. Rail lays albums out in a horizontal lazy list through adapter objects for item
 * keys, content types and item content.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import coil.ImageLoader
import coil.compose.AsyncImage
import com.belletia.sonora.data.Album
import com.belletia.sonora.data.Artist
import com.belletia.sonora.data.Genre
import com.belletia.sonora.data.RadioBrowser
import com.belletia.sonora.data.Song
import com.belletia.sonora.data.Subsonic

// Sonora's art comes from the Subsonic server and station sites, so it skips the app-wide
// loader, which sends plain HTTP only to the workstation server.
private var sonoraImages: ImageLoader? = null

/** Cover art over a note placeholder that shows until (or unless) the image loads. */
@Composable
fun UrlArt(url: String?, modifier: Modifier = Modifier, cornerRadius: Dp = 8.dp) {
    val context = LocalContext.current
    // The loader is built only once, from the application context so it holds no activity, and is
    // then stored in sonoraImages for every later UrlArt call. remember only keeps the same
    // instance across recompositions of this call.
    val loader = remember { sonoraImages ?: ImageLoader(context.applicationContext).also { sonoraImages = it } }
    Box(
        modifier.clip(RoundedCornerShape(cornerRadius)).background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // The note is drawn first and stays underneath. Once the image loads, it fills the box and
        // covers the note, so a null url or a failed load leaves the note visible.
        Icon(Icons.Filled.MusicNote, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        // Crop scales the image to fill the clipped, rounded box and cuts off whatever overflows,
        // instead of leaving bars around it.
        if (url != null) AsyncImage(url, null, loader, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}

/**
 * A bold title with extra top padding to separate it from the section above. Rail and StatsScreen
 * use it to open their sections.
 */
@Composable
fun SectionHeader(title: String) {
    Text(
        title,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 8.dp),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Centres a muted message in a full-width, padded box, for empty states such as the one in
 * StatsScreen.
 */
@Composable
fun CenterMessage(message: String) {
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * The title takes all the width the two buttons leave. The callbacks pass straight to Play and
 * Shuffle, so this header keeps no state of its own.
 */
@Composable
fun PlayAllHeader(title: String, onPlayAll: () -> Unit, onShuffle: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Button(onClick = onPlayAll) {
            Icon(Icons.Filled.PlayArrow, null)
            Text("Play")
        }
        OutlinedButton(onClick = onShuffle) {
            Icon(Icons.Filled.Shuffle, null)
            Text("Shuffle")
        }
    }
}

/** An album cover and title; a tap opens the album, a long press selects it. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AlbumItem(vm: SonoraViewModel, nav: NavController, album: Album, modifier: Modifier = Modifier) {
    // Collected as state, so the tint updates when the selection changes. Membership is by id,
    // found with a linear scan of the selection on each recomposition.
    val selected by vm.selectedAlbums.collectAsState()
    // A tap navigates to the route album/<id>, which needs a matching destination in the nav
    // graph. A long press only toggles selection and never navigates.
    Column(
        modifier
            .background(if (selected.any { it.id == album.id }) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface)
            .combinedClickable(onClick = { nav.navigate("album/${album.id}") }, onLongClick = { vm.toggleSelect(album) }),
    ) {
        // The aspect ratio forces the cover square, so its height follows the width the caller
        // gives, such as 140 dp in a rail.
        UrlArt(Subsonic.coverUrl(album.coverArt), Modifier.fillMaxWidth().aspectRatio(1f))
        // Null names and artists show as empty single lines rather than disappearing, so items
        // side by side keep the same height.
        Text(album.name.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
        Text(
            album.artist.orEmpty(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Pins the album item to 140 dp, because a lazy row gives its items no width of their own.
 */
@Composable
fun AlbumRailItem(vm: SonoraViewModel, nav: NavController, album: Album) = AlbumItem(vm, nav, album, Modifier.width(140.dp))

/** A titled row of albums; nothing shows for an empty list. */
@Composable
fun Rail(title: String, albums: List<Album>, viewModel: SonoraViewModel, nav: NavController) {
    // Returning before the header means an empty list leaves no trace, not even its title.
    if (albums.isEmpty()) return
    SectionHeader(title)
    // Items sit 14 dp apart. The 16 dp content padding lines the first cover up with the header
    // text, and still lets the row scroll to the screen edges.
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        // The item content is built once per content pass and shared by every index. Each item
        // calls it with its item scope and its index.
        val content = RailAlbumItemContent(albums, viewModel, nav)
        // Each key is rail_ plus the album id, so an album keeps its item state when the list
        // changes. For example, ids 7 and 9 give rail_7 and rail_9. Ids must be unique within a
        // rail, because the lazy row rejects duplicate keys.
        items(
            albums.size,
            RailKeyAdapter({ "rail_${it.id}" }, albums)::invoke,
            RailContentTypeAdapter(RailNullContentType, albums),
        ) { content(this, it) }
    }
}

/** A song row: a tap plays [songs] from [index], a long press selects the song. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SongItem(
    vm: SonoraViewModel,
    nav: NavController,
    song: Song,
    songs: List<Song>,
    index: Int,
    showIndex: Boolean,
    trailing: (() -> Unit)? = null,
    trailingDesc: String? = null,
) {
    // Both flows are collected here, so every song row recomposes when either the selection or the
    // current id changes.
    val selected by vm.selectedSongs.collectAsState()
    val current by vm._currentId.collectAsState()
    // A tap passes the whole list and this row's index to playSongs, not just the one song. A long
    // press only toggles selection.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selected.any { it.id == song.id }) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface)
            .combinedClickable(onClick = { vm.playSongs(songs, index) }, onLongClick = { vm.toggleSelect(song) })
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With showIndex the row shows a 1-based number in place of the cover: index 0 shows 1 and
        // index 9 shows 10.
        if (showIndex) Text("${index + 1}", Modifier.width(32.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        else UrlArt(Subsonic.coverUrl(song.coverArt), Modifier.size(44.dp))
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            // The title turns the primary colour when the song's id equals the current id.
            Text(
                song.title.orEmpty(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = if (current == song.id) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            )
            // Null parts are dropped before the join. Artist A with album B gives "A · B", artist
            // A with no album gives "A", and neither gives an empty line.
            Text(
                listOfNotNull(song.artist, song.album).joinToString(" · "),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The close button appears only when trailing is given, and trailingDesc becomes its
        // content description. Taps on it go to trailing, not to the row's play action.
        if (trailing != null) IconButton(onClick = trailing) { Icon(Icons.Filled.Close, trailingDesc) }
    }
}

/**
 * A person icon stands in for artwork, because artist rows load no image. A null name shows as
 * empty text.
 */
@Composable
fun ArtistRow(artist: Artist, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Person, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(12.dp))
        Text(artist.name.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * The genre name takes the spare width, and the album count sits at the end. A null count shows as
 * 0 albums.
 */
@Composable
fun GenreRow(genre: Genre, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(genre.value.orEmpty(), Modifier.weight(1f))
        Text("${genre.albumCount ?: 0} albums", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** A chip for a crate of albums (a decade or a genre) with its album count. */
@Composable
fun CrateChip(title: String, count: Int, onClick: () -> Unit) {
    // The label joins title and count with a middle dot, so a Jazz crate with 12 albums reads
    // "Jazz · 12".
    AssistChip(onClick = onClick, label = { Text("$title · $count") })
}

@Composable
fun RadioMiniCard(station: RadioBrowser.Station, onClick: () -> Unit) {
    // A fixed 110 dp width with a square 110 dp image keeps the cards aligned in a row. Long names
    // may wrap to two lines.
    Column(Modifier.width(110.dp).clickable(onClick = onClick)) {
        // A blank favicon becomes null, so the note placeholder shows and no load is tried with an
        // empty address.
        UrlArt(station.favicon?.takeIf { it.isNotBlank() }, Modifier.size(110.dp))
        Text(station.name.orEmpty(), maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * A station row. FavouriteStationListItem and StationListItem are item lambdas in their compiled form and call it with their
 * composer, so this entry takes the composer and runs the composable row with it.
 */
fun StationRow(
    station: RadioBrowser.Station,
    isFavourite: Boolean,
    onPlay: () -> Unit,
    onToggleFavourite: () -> Unit,
    composer: Composer,
    changed: Int,
) {
    val row: @Composable () -> Unit = { StationRowContent(station, isFavourite, onPlay, onToggleFavourite) }
    @Suppress("UNCHECKED_CAST")
    (row as (Composer, Int) -> Unit)(composer, changed)
}

/**
 * The body of a station row: a tap anywhere except on the heart plays the station, while the heart
 * only toggles the favourite.
 */
@Composable
private fun StationRowContent(station: RadioBrowser.Station, isFavourite: Boolean, onPlay: () -> Unit, onToggleFavourite: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onPlay).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Same blank-favicon rule as RadioMiniCard, at 44 dp to match the song rows.
        UrlArt(station.favicon?.takeIf { it.isNotBlank() }, Modifier.size(44.dp))
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(station.name.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Tags show as the raw string, or as empty text when null. The single line cuts long
            // tag lists off with an ellipsis.
            Text(
                station.tags.orEmpty(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Both the icon and its description follow isFavourite, so the description names the
        // action a tap will take.
        IconButton(onClick = onToggleFavourite) {
            Icon(
                if (isFavourite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                if (isFavourite) "Remove ${station.name} from favourites" else "Add ${station.name} to favourites",
            )
        }
    }
}
