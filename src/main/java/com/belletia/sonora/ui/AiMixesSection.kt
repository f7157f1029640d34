/*
 * Renders a "Your AI mixes" heading and a horizontal row inside a lazy list item. The row holds an
 * optional header card when aiReady is true, one card per mix in the observed list, and a closing
 * card that navigates to the "ai" route. Each card hands its actions to the view model or the
 * share helper, or writes the mix into the caller's renaming state.
 */
package com.belletia.sonora.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.belletia.sonora.data.AiMix

@Composable
internal fun LazyItemScope.AiMixesSection(
    mixes: State<List<AiMix>>,
    aiReady: Boolean,
    brand: Brush,
    context: Context,
    nav: NavController,
    vm: SonoraViewModel,
    renaming: MutableState<AiMix?>,
) {
    SectionHeader("Your AI mixes")
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (aiReady) item { AiMixesHeader(brand, vm) }
        // Reading the value inside the row's content ties the row's recomposition to changes in
        // the mix list.
        val mixList = mixes.value
        // Keying items by mix id keeps each card's remembered callbacks with the same mix when the
        // list reorders; ids must be unique, because LazyRow rejects duplicate keys.
        items(mixList.size, key = { mixList[it].id }) { index ->
            val mix = mixList[index]
            // Stable per-mix callbacks
            val onMixClick = remember(vm, mix) { { vm.playMix(mix) } }
            // Renaming only stores the chosen mix in the shared state; nothing is renamed here.
            val onMixRename = remember(mix) { { renaming.value = mix } }
            val onMixDelete = remember(vm, mix) { { vm.deleteMix(mix.id) } }
            val onMixShare = remember(context, mix) { { ShareUtil.shareMix(context, mix.name, mix.criteria) } }
            // Saves the mix's own tracks under its name, whatever the queue holds now.
            val onMixSave = remember(vm, mix) { { vm.saveMixAsPlaylist(mix) } }

            MixCard(
                mix = mix,
                brand = brand,
                onClick = onMixClick,
                onRename = onMixRename,
                onDelete = onMixDelete,
                onShare = onMixShare,
                onSaveAlbum = onMixSave
            )
        }
        item {
            NewMixCard(onClick = remember(nav) { { nav.navigateDistinct("ai") } })
        }
    }
}
