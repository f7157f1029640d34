package com.belletia.sonora.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

// Placeholders until issue 9 (playlists, search, radio) replaces this file.
@Composable fun PlaylistsScreen(model: SonoraViewModel, nav: NavController) {}
@Composable fun PlaylistDetailScreen(id: Int, model: SonoraViewModel, nav: NavController) {}
@Composable fun AddToPlaylistScreen(model: SonoraViewModel, nav: NavController) {}
@Composable fun PlaylistPickerDialog(model: SonoraViewModel) {}
@Composable fun SearchScreen(model: SonoraViewModel, nav: NavController) {}
@Composable fun SelfHostSearchScreen(model: SonoraViewModel, nav: NavController) {}
@Composable fun RadioScreen(model: SonoraViewModel) {}
@Composable fun SearchChip(text: String, onClick: () -> Unit) {}
@Composable fun SearchPlayAllBar(vm: SonoraViewModel, onPlay: () -> Unit) {}
object ComposableSingletonsPlaylistsScreen {
    val `lambda-13`: @Composable () -> Unit = {}
    val `lambda-14`: @Composable () -> Unit = {}
    val `lambda-15`: @Composable () -> Unit = {}
    val `lambda-16`: @Composable RowScope.() -> Unit = {}
    val `lambda-17`: @Composable RowScope.() -> Unit = {}
}
