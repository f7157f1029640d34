/*
 * Places the made-for-you card in a lazy list, with its action calling the view model's
 * madeForYou.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush

@Composable
internal fun LazyItemScope.madeForYouItem(
    brandGradient: Brush,
    viewModel: SonoraViewModel
) = MadeForYouCard(brandGradient, { viewModel.madeForYou() })
