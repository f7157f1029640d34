/*
 * Lays the suggested searches out as chips that wrap onto new lines, spaced 8dp apart in both
 * directions. Tapping a chip passes its text to the query callback and then stores it as a recent
 * search.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Suggested searches laid out as chips */
internal class SuggestionFlow(
    private val suggestions: List<String>,
    private val onQuery: (String) -> Unit,
    private val vm: SonoraViewModel
) {
    /**
     * FlowRow is marked experimental, so this opt-in is needed to call it.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun LazyItemScope.invoke() {
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // An empty list draws no chips, but the row still takes up its padding.
            suggestions.forEach { suggestion ->
                SearchChip(suggestion) { 
                    onQuery(suggestion)
                    vm.addRecentSearch(suggestion)
                }
            }
        }
    }
}
