/*
 * Builds the home screen as a lazy column whose sections come from homeScreenContent. Those
 * sections are fed with states collected from the view model, a saveable query and a voice-search
 * launcher. A voice result fills the query, runs a search and opens the search route, and a device
 * without a speech recognizer gets a toast instead. Once the trial is over, a card takes the
 * made-for-you slot, the mixes and similar-radio items drop out, and LocalTrialOver hides the
 * insights button on tonight's pick. The small composables below draw cards in the shared gradient
 * through BrandCard, and the helper functions turn nullable states into plain values.
 */
package com.belletia.sonora.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.belletia.sonora.data.AiMix
import com.belletia.sonora.data.Album
import com.belletia.sonora.data.Genre
import com.belletia.sonora.data.RadioBrowser
import com.belletia.sonora.data.Song
import com.belletia.sonora.data.Subsonic

/**
 * Internal so that other screens can use it, as the Ask the DJ top row does.
 */
internal val SonoraBrand = Brush.linearGradient(listOf(Color(0xFF1B1F3B), Color(0xFF7B3FA0), Color(0xFFE0457B)))

// True once the trial is over, so tonight's pick leaves out its AI insights button.
private val LocalTrialOver = staticCompositionLocalOf { false }

@Composable
fun HomeScreen(model: SonoraViewModel, nav: NavController) {
    // Read here during composition and passed down with the list's other inputs.
    val context = LocalContext.current
    // Held as a MutableState object rather than a delegated var, so the voice callback and the
    // list sections can share and write the same state.
    val rawQuery = rememberSaveable { mutableStateOf("") }
    // The launcher is registered during composition, and its callback keeps only the first of the
    // returned transcriptions.
    val voice = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        // A cancelled or empty recognition gives null or blank text, which leaves the query and
        // the screen as they were.
        if (!spoken.isNullOrBlank()) {
            rawQuery.value = spoken
            // Both the local field and the view model's query get the spoken text before runSearch
            // starts, so they agree.
            model._query.value = spoken
            model.runSearch(spoken)
            nav.navigateDistinct(Route.SEARCH)
        }
    }
    // Launching throws ActivityNotFoundException when no app handles speech recognition, and that
    // case becomes a toast rather than a crash.
    val startVoice = {
        try {
            voice.launch(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM))
        } catch (_: ActivityNotFoundException) {
            model._toast.value = "Voice search isn't available on this device"
        }
    }
    // Only the album count is kept, starting at 0 until the flow first emits.
    val albumCount = produceState(0) { model._albums.collect { value = it.size } }
    // The states go down as State objects, not values, so each section reads .value inside the
    // item that shows it.
    LazyColumn(
        Modifier.fillMaxSize(),
        content = homeScreenLazyListLambda(
            model.trialExpired, SonoraBrand, nav, model, startVoice,
            model._recentAlbums.collectAsState(), model._favStations.collectAsState(), context,
            rawQuery, model._currentId.collectAsState(), model._queueBuilding.collectAsState(), model.error.collectAsState(), albumCount,
        ),
    )
}

/**
 * The home sections in order. Of the player states the list lambda carries, home shows only
 * playerLoading (a queue being built); once the trial is over a card stands where the sections
 * that call the AI endpoint were.
 */
internal fun LazyListScope.homeScreenContent(
    isTrialExpired: Boolean, brandGradient: Brush, nav: NavController, viewModel: SonoraViewModel, startVoiceCommand: () -> Unit,
    recentAlbums: State<List<Album>>, favouriteStations: State<List<RadioBrowser.Station>>, context: Context,
    rawQuery: MutableState<String>, playingId: State<String?>, playerLoading: State<Boolean>, playerError: State<String?>, albumCount: State<Int>,
) {
    // Sections appear in this order from top to bottom.
    item { homeScreenHeaderItem(brandGradient, nav, viewModel) }
    // The item is always present and simply empty when no queue is being built, so the items after
    // it keep their index positions.
    item { if (playerLoading.value) LinearProgressIndicator(Modifier.fillMaxWidth()) }
    item { homeQuickSearchItem(nav, startVoiceCommand) }
    // One item either way, so the trial card takes the same slot as the made-for-you card.
    item { if (isTrialExpired) TrialEndedCard() else madeForYouItem(brandGradient, viewModel) }
    item {
        // Only the pick's value is read here, while the other three states go on unread into
        // TonightsPickItem.
        val pick = viewModel._pick.collectAsState().value
        val unplayed = viewModel._unplayed.collectAsState()
        val exact = viewModel.exact.collectAsState()
        val reason = viewModel._pickReason.collectAsState()
        // LocalTrialOver is provided only around the pick's content. With no pick, this item draws
        // nothing.
        if (pick != null) CompositionLocalProvider(LocalTrialOver provides isTrialExpired) {
            // TonightsPickItem returns a lambda, which runs with this item's scope.
            TonightsPickItem(pick, viewModel, nav, unplayed, exact, reason)(this)
        }
    }
    item { recentlyPlayedItem(viewModel, nav, recentAlbums) }
    item { MostPlayedRail(viewModel, nav, viewModel._frequentAlbums.collectAsState())(this) }
    item { RecentlyAddedRail(viewModel, nav, viewModel._newestAlbums.collectAsState()) }
    item {
        // A null unplayed list counts as empty, and at most 20 albums reach the rail. The header
        // is skipped when none are left.
        val unplayed = unplayedAlbums(viewModel._unplayed.collectAsState()).take(20)
        if (unplayed.isNotEmpty()) {
            SectionHeader("Not played yet")
            AlbumRailSection(unplayed, viewModel, nav).content(this)
        }
    }
    item {
        SectionHeader("Decades")
        // DecadesRow returns a lambda that runs in this item's scope, like the genre row below.
        DecadesRow(viewModel.decades.collectAsState(), nav)(this)
    }
    item {
        SectionHeader("Genres")
        GenresRow(viewModel._genres.collectAsState(), nav)(this)
    }
    // The item is left out entirely rather than emptied, so an expired trial makes the list one
    // item shorter here and again at similar radio.
    if (!isTrialExpired) item {
        // The mix being renamed is remembered inside this item, so it is lost if the item leaves
        // composition. Null means no dialog.
        val renaming = remember { mutableStateOf<AiMix?>(null) }
        AiMixesSection(viewModel._mixes.collectAsState(), viewModel.aiReady, brandGradient, context, nav, viewModel, renaming)
        // Renaming passes the mix id with the new name, and closing clears renaming, which removes
        // the dialog.
        renaming.value?.let { mix -> RenameMixDialog(mix, { viewModel.renameMix(mix.id, it) }) { renaming.value = null } }
    }
    item { favouriteStationsSection(favouriteStations, viewModel) }
    item { RecentRadioSection(viewModel._recentStations.collectAsState(), viewModel)(this) }
    if (!isTrialExpired) item { similarRadioItem(viewModel, brandGradient) }
    item { DiscoverStorefrontItem(viewModel, nav)(this) }
}

/**
 * Each helper reads its state once and returns a plain value, with null lists becoming empty.
 */
internal fun unplayedAlbums(state: State<List<Album>?>): List<Album> = state.value.orEmpty()
/**
 * Only true counts, so both null and false read as false.
 */
internal fun exactFlag(state: State<Boolean?>): Boolean = state.value == true
internal fun pickReason(state: State<String?>): String? = state.value
/**
 * Null decades give an empty list, and anything else is ordered by newestDecadeFirst.
 */
internal fun decades(state: State<List<Pair<Int, List<Album>>>?>): List<Pair<Int, List<Album>>> = state.value.orEmpty().newestDecadeFirst()
internal fun genres(state: State<List<Genre>?>): List<Genre> = state.value.orEmpty()
/**
 * The state is not nullable, so its list is returned as it stands.
 */
internal fun favouritesSongs(state: State<List<Song>>): List<Song> = state.value

@Composable
private fun BrandCard(brush: Brush, modifier: Modifier, onClick: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.clip(RoundedCornerShape(16.dp)).background(brush)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(16.dp),
        content = content,
    )
}

@Composable
private fun CardTitle(text: String) = Text(text, color = Color.White, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)

@Composable
private fun CardText(text: String) = Text(text, color = Color.White, style = MaterialTheme.typography.bodySmall)

@Composable
fun HomeHeader(brandGradient: Brush, onOpenAi: () -> Unit, onOpenShuffle: () -> Unit) {
    Row(Modifier.fillMaxWidth().background(brandGradient).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weighted title pushes both buttons to the right end.
        Text("Sonora", Modifier.weight(1f), Color.White, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        IconButton(onClick = onOpenShuffle) { Icon(Icons.Filled.Shuffle, "Shuffle library", tint = Color.White) }
        IconButton(onClick = onOpenAi) { Icon(Icons.Filled.AutoAwesome, "Ask the DJ", tint = Color.White) }
    }
}

@Composable
fun HomeQuickSearch(onSearch: () -> Unit, onVoice: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(16.dp, 8.dp).clip(RoundedCornerShape(24.dp)).background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onSearch).padding(start = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, null)
        Text("Search your library", Modifier.weight(1f).padding(horizontal = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        IconButton(onClick = onVoice) { Icon(Icons.Filled.Mic, "Voice search") }
    }
}

@Composable
fun MadeForYouCard(brandGradient: Brush, onClick: () -> Unit) {
    // BrandCard gets the click, so the whole card opens the mix.
    BrandCard(brandGradient, Modifier.fillMaxWidth().padding(16.dp, 8.dp), onClick) {
        CardTitle("Made for you")
        CardText("A mix from the artists and genres you play most")
    }
}

@Composable
internal fun TrialEndedCard() {
    // Built like BrandCard but in error colours and with no click.
    Column(
        Modifier.fillMaxWidth().padding(16.dp, 8.dp).clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.errorContainer).padding(16.dp),
    ) {
        Text("Your trial has ended", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onErrorContainer)
        Text(
            "The AI DJ, mixes and similar radio are closed. Your library, radio and playlists still play.",
            color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
fun TonightsPick(album: Album, never: Boolean, exact: Boolean, reason: String?, onPlay: () -> Unit, onOpen: () -> Unit, onInsights: () -> Unit) {
    SectionHeader("Tonight's pick")
    // Tapping the row opens the album, while the two icon buttons take their own taps.
    Row(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        UrlArt(Subsonic.coverUrl(album.coverArt), Modifier.size(88.dp))
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(album.name.orEmpty(), fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(album.artist.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            // Without the server's play counts, "never" only covers what this device has played.
            if (never) Text(if (exact) "Never played" else "Not played on this device", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            if (reason != null) Text(reason, style = MaterialTheme.typography.bodySmall)
        }
        IconButton(onClick = onPlay) { Icon(Icons.Filled.PlayArrow, "Play ${album.name}") }
        // LocalTrialOver defaults to false, so outside the provider in homeScreenContent the
        // insights button always shows.
        if (!LocalTrialOver.current) IconButton(onClick = onInsights) { Icon(Icons.Filled.AutoAwesome, "About ${album.name}") }
    }
}

@Composable
fun MixCard(mix: AiMix, brand: Brush, onClick: () -> Unit, onRename: () -> Unit, onDelete: () -> Unit, onShare: () -> Unit, onSaveAlbum: () -> Unit) {
    // Each card keeps its own menu open state.
    var menu by remember { mutableStateOf(false) }
    // Same 160 by 120 dp size as AiMixesHeader, so the two cards match.
    BrandCard(brand, Modifier.size(160.dp, 120.dp), onClick) {
        Row {
            // The name gets up to three lines and then an ellipsis, and the weight leaves room for
            // the options button.
            Text(mix.name, Modifier.weight(1f), Color.White, fontWeight = FontWeight.Bold, maxLines = 3, overflow = TextOverflow.Ellipsis)
            Box {
                IconButton(onClick = { menu = true }, Modifier.size(24.dp)) { Icon(Icons.Filled.MoreVert, "Options for ${mix.name}", tint = Color.White) }
                DropdownMenu(menu, { menu = false }) {
                    // Every entry closes the menu before running its action, so the menu does not
                    // stay open behind whatever the action starts.
                    listOf("Rename" to onRename, "Share" to onShare, "Save as playlist" to onSaveAlbum, "Delete" to onDelete).forEach { (label, action) ->
                        DropdownMenuItem(text = { Text(label) }, onClick = { menu = false; action() })
                    }
                }
            }
        }
    }
}

@Composable
fun NewMixCard(onClick: () -> Unit) {
    // Clip comes before background and clickable, so both the fill and the tap area follow the
    // rounded corners.
    Column(
        Modifier.size(120.dp).clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surfaceVariant).clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.Add, null)
        Text("New mix")
    }
}

@Composable
fun AiMixesHeader(brand: Brush, vm: SonoraViewModel) {
    // Delegating to the collected state redraws the card when the model value changes.
    val model by vm._aiModel.collectAsState()
    // Null click: this card only describes the DJ and opens nothing.
    BrandCard(brand, Modifier.size(160.dp, 120.dp), null) {
        CardTitle("Your DJ")
        CardText("$model picks albums from your library for each request")
    }
}

@Composable
private fun RenameMixDialog(mix: AiMix, onRename: (String) -> Unit, onClose: () -> Unit) {
    // Keyed to mix.id, the field resets to the current name when a different mix is renamed, but
    // keeps the edits while the same mix stays open.
    var name by remember(mix.id) { mutableStateOf(mix.name) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Rename mix") },
        text = { OutlinedTextField(name, { name = it }, singleLine = true) },
        confirmButton = { TextButton(onClick = { onRename(name); onClose() }) { Text("Rename") } },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
    )
}

@Composable
fun SimilarRadioCard(viewModel: SonoraViewModel, brandGradient: Brush) {
    val title by viewModel._title.collectAsState()
    val live by viewModel._isLive.collectAsState()
    // The radio grows from the song playing now, so it needs one (not a station).
    val song = title?.takeIf { !live } ?: return
    // Tapping anywhere on the card starts the radio.
    BrandCard(brandGradient, Modifier.fillMaxWidth().padding(16.dp, 8.dp), { viewModel.startSimilarRadio() }) {
        CardTitle("Similar radio")
        CardText("Songs like \"$song\", picked by the DJ from your library")
    }
}

@Composable
fun DiscoverStorefront(vm: SonoraViewModel, nav: NavController) {
    val albums by vm._albums.collectAsState()
    // A fresh handful each time the library loads, not on every recomposition.
    Rail("Discover", remember(albums) { albums.shuffled().take(12) }, vm, nav)
}
