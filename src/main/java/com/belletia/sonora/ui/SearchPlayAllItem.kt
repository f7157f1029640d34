package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Play-all bar for the search results; its action also records the query as a recent search */
internal class SearchPlayAllItem(private val vm: SonoraViewModel, private val query: String) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Tapping play-all records the query shown now as a recent search.
        SearchPlayAllBar(vm) { vm.addRecentSearch(query) }
    }
}
