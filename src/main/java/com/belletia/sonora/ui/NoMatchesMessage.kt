package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Message shown when the query has no matches */
internal class NoMatchesMessage(private val query: String) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The query is quoted verbatim; an empty query shows just a pair of empty quotes.
        CenterMessage(message = "No matches for \"$query\".")
    }
}
