package com.belletia.sonora.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Brush
import androidx.navigation.NavController
import com.belletia.sonora.data.AiMix
import com.belletia.sonora.data.Album
import com.belletia.sonora.data.Genre
import com.belletia.sonora.data.RadioBrowser
import com.belletia.sonora.data.Song

// Placeholders until issue 8 (home, library, liked, artists, albums) replaces this file.
@Composable fun HomeScreen(model: SonoraViewModel, nav: NavController) {}
@Composable fun LibraryScreen(model: SonoraViewModel, nav: NavController) {}
@Composable fun LikedScreen(model: SonoraViewModel) {}
@Composable fun ArtistsScreen(model: SonoraViewModel, nav: NavController) {}
@Composable fun AlbumsScreen(model: SonoraViewModel, nav: NavController) {}
@Composable fun ArtistDetailScreen(id: Int, model: SonoraViewModel, nav: NavController) {}
@Composable fun AlbumDetailScreen(id: Int, model: SonoraViewModel, nav: NavController) {}
@Composable fun HomeHeader(brandGradient: Brush, onOpenAi: () -> Unit, onOpenShuffle: () -> Unit) {}
@Composable fun HomeQuickSearch(onSearch: () -> Unit, onVoice: () -> Unit) {}
@Composable fun MadeForYouCard(brandGradient: Brush, onClick: () -> Unit) {}
@Composable fun TonightsPick(album: Album, never: Boolean, exact: Boolean, reason: String?, onPlay: () -> Unit, onOpen: () -> Unit, onInsights: () -> Unit) {}
@Composable fun MixCard(mix: AiMix, brand: Brush, onClick: () -> Unit, onRename: () -> Unit, onDelete: () -> Unit, onShare: () -> Unit, onSaveAlbum: () -> Unit) {}
@Composable fun NewMixCard(onClick: () -> Unit) {}
@Composable fun AiMixesHeader(brand: Brush, vm: SonoraViewModel) {}
@Composable fun SimilarRadioCard(viewModel: SonoraViewModel, brandGradient: Brush) {}
@Composable fun DiscoverStorefront(vm: SonoraViewModel, nav: NavController) {}
internal fun LazyListScope.homeScreenContent(
    isTrialExpired: Boolean, brandGradient: Brush, nav: NavController, viewModel: SonoraViewModel, startVoiceCommand: () -> Unit,
    recentAlbums: State<List<Album>>, favouriteStations: State<List<RadioBrowser.Station>>, context: Context,
    rawQuery: MutableState<String>, playingId: State<String?>, playerLoading: State<Boolean>, playerError: State<String?>, shuffledCount: State<Int>,
) {}
internal fun unplayedAlbums(state: State<List<Album>?>): List<Album> = state.value.orEmpty()
internal fun exactFlag(state: State<Boolean?>): Boolean = state.value == true
internal fun pickReason(state: State<String?>): String? = state.value
internal fun decades(state: State<List<Pair<Int, List<Album>>>?>): List<Pair<Int, List<Album>>> = state.value.orEmpty()
internal fun genres(state: State<List<Genre>?>): List<Genre> = state.value.orEmpty()
internal fun favouritesSongs(state: State<List<Song>>): List<Song> = state.value
