/*
 * Shows the newest albums as a "Recently added" rail by passing the current list, the view model
 * and the navigation controller to Rail.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.belletia.sonora.data.Album

@Composable
internal fun LazyItemScope.RecentlyAddedRail(vm: SonoraViewModel, nav: NavController, newest: State<List<Album>>) {
    Rail("Recently added", newest.value, vm, nav)
}
