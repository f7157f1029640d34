/*
 * Places the home quick-search bar in a lazy list: search navigates to the library route, and
 * voice runs the supplied callback.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
internal fun LazyItemScope.homeQuickSearchItem(
    nav: NavController,
    startVoiceCommand: () -> Unit
) =
    HomeQuickSearch(
        onSearch = {
            nav.navigateDistinct(
                Route.LIBRARY
            )
        },
        onVoice = startVoiceCommand
    )
