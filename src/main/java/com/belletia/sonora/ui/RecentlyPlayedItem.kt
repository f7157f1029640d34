/*
 * Shows recently played albums as a titled rail, reading the current album list from State when
 * composed and passing the view model and navigation through.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.belletia.sonora.data.Album

@Composable
internal fun LazyItemScope.recentlyPlayedItem(
    viewModel: SonoraViewModel,
    nav: NavController,
    recentAlbums: State<List<Album>>
) {
    Rail(
        title = "Recently played",
        albums = recentAlbums.value,
        viewModel = viewModel,
        nav = nav
    )
}
