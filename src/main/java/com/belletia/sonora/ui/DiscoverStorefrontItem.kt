/*
 * Wraps the storefront composable as a callable lazy-list item, passing the view model and
 * navigation controller through unchanged.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

internal class DiscoverStorefrontItem(
    private val vm: SonoraViewModel,
    private val nav: NavController
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        DiscoverStorefront(vm, nav)
    }
}
