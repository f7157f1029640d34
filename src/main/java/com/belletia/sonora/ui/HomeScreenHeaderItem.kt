/*
 * Places the home header in a lazy list, sending its AI action to the "ai" route and its shuffle
 * action to the view model's library shuffle.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.navigation.NavController

@Composable
internal fun LazyItemScope.homeScreenHeaderItem(
    brandGradient: Brush,
    nav: NavController,
    viewModel: SonoraViewModel
) = HomeHeader(
    brandGradient = brandGradient,
    onOpenAi = {
        nav.navigateDistinct(
            "ai"
        )
    },
    onOpenShuffle = { viewModel.shuffleLibrary() })
