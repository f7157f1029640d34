/*
 * Wraps every home-screen input in a LazyListScope extension lambda, so a lazy list can take the
 * whole home layout as its content.
 */
package com.belletia.sonora.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Brush
import androidx.navigation.NavController
import com.belletia.sonora.data.Album
import com.belletia.sonora.data.RadioBrowser

/**
 * The lambda passes the inputs unchanged to homeScreenContent, so State values are read only when
 * it runs; arguments are positional and must follow that function's parameter order.
 */
internal fun homeScreenLazyListLambda(
    isTrialExpired: Boolean,
    brandGradient: Brush,
    nav: NavController,
    viewModel: SonoraViewModel,
    startVoiceCommand: () -> Unit,
    recentAlbums: State<List<Album>>,
    favouriteStations: State<List<RadioBrowser.Station>>,
    context: Context,
    rawQuery: MutableState<String>,
    playingId: State<String?>,
    playerLoading: State<Boolean>,
    playerError: State<String?>,
    albumCount: State<Int>,
): LazyListScope.() -> Unit = {
    homeScreenContent(
        isTrialExpired, brandGradient, nav, viewModel, startVoiceCommand,
        recentAlbums, favouriteStations, context,
        rawQuery, playingId, playerLoading, playerError, albumCount
    )
}
