/*
 * Places the similar-radio card in a lazy list, passing the view model and brand gradient.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush

@Composable
internal fun LazyItemScope.similarRadioItem(
    viewModel: SonoraViewModel,
    brandGradient: Brush
) = SimilarRadioCard(viewModel, brandGradient)
