package com.belletia.sonora.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

// Placeholders until issue 10 (login, settings, player, AI screens) replaces this file.
@Composable fun LoginScreen(model: SonoraViewModel) {}
@Composable fun SettingsScreen(model: SonoraViewModel, nav: NavController) {}
@Composable fun StatsScreen(model: SonoraViewModel, nav: NavController) {}
@Composable fun SimilarScreen(model: SonoraViewModel, nav: NavController) {}
@Composable fun NowPlayingScreen(
    model: SonoraViewModel, onClose: () -> Unit, onQueue: () -> Unit, onLyrics: () -> Unit, onInsights: () -> Unit,
    onSimilar: () -> Unit, onAlbum: (String) -> Unit, onArtist: (String) -> Unit,
) {}
@Composable fun QueueScreen(model: SonoraViewModel, onClose: () -> Unit) {}
@Composable fun LyricsScreen(model: SonoraViewModel, onClose: () -> Unit) {}
@Composable fun InsightsScreen(model: SonoraViewModel, onClose: () -> Unit) {}
@Composable fun MiniPlayer(model: SonoraViewModel, onOpen: () -> Unit) {}
@Composable fun SelectionBar(count: Int, mode: SelMode, model: SonoraViewModel) {}
@Composable fun RowScope.NavigationBarItems(nav: NavController, tabs: List<Tab>) {}
@Composable fun updateButtonLabel(busy: Boolean) {}
