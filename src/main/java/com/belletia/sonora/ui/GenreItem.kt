/*
 * Draws one genre row per list index and opens that genre's screen when tapped.
 */
package com.belletia.sonora.ui

import android.net.Uri

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

import com.belletia.sonora.data.Genre

// Every index maps to a single genre row
class GenreItem(
    private val items: List<Any?>,
    private val nav: NavController
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val genre = items[index] as Genre
        // A null genre value ignores the tap, and other values are URI-encoded so that characters
        // such as slashes stay inside one route segment.
        GenreRow(genre) { genre.value?.let { nav.navigate("genre/${Uri.encode(it)}") } }
    }
}
