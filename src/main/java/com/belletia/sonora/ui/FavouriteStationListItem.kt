/*
 * Draws one favourite-station row in a lazy list: it looks up the station at the index, builds
 * play and favourite-toggle callbacks for it, and hands them to StationRow. The incoming change
 * bits, plus the composer's own checks of scope and index, decide whether the body is skipped.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.belletia.sonora.data.RadioBrowser

class FavouriteStationListItem(
    private val items: List<Any?>,
    private val vm: SonoraViewModel,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller gave no verdict for scope, the composer is asked and the result is
        // recorded as 4 for changed or 2 for unchanged; index does the same below with 32 or 16.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) {
                32
            } else {
                16
            }
        }
        // Skip only when neither scope nor index changed and the composer allows skipping
        if ((dirty and 147) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // Throws if the index is out of range or the item is not a Station.
            val st = items.get(index) as RadioBrowser.Station
            composer.startReplaceGroup(949878627)
            composer.startReplaceGroup(-2047564772)
            val playChanged = composer.changedInstance(vm) or composer.changed(st)
            var cachedPlay: Any? = composer.rememberedValue()
            // The callback is rebuilt when the view model instance or the station differ from last
            // time, or when this slot has never been filled.
            if (playChanged || cachedPlay === Composer.Companion.Empty) {
                cachedPlay = PlayStationClick(vm, st)
                composer.updateRememberedValue(cachedPlay)
            }
            val onPlay: Function0<Unit> = cachedPlay as Function0<Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-2047562655)
            val toggleChanged = composer.changedInstance(vm) or composer.changed(st)
            var cachedToggle: Any? = composer.rememberedValue()
            if (toggleChanged || cachedToggle === Composer.Companion.Empty) {
                cachedToggle = ToggleFavStationClick(vm, st)
                composer.updateRememberedValue(cachedToggle)
            }
            val onToggleFavourite: Function0<Unit> = cachedToggle as Function0<Unit>
            composer.endReplaceGroup()
            // Favourite is always passed as true here, without reading any favourites state.
            StationRow(st, true, onPlay, onToggleFavourite, composer, 48)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Leaves the row from the previous composition in place.
            composer.skipToGroupEnd()
        }
    }
}
