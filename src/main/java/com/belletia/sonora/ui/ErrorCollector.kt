/*
 * Copies each non-null error string from a flow into the view model's error state and then marks
 * the playback problem as consumed; null values are ignored.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.playback.PlaybackHealth
import kotlinx.coroutines.flow.FlowCollector

internal class ErrorCollector(private val model: SonoraViewModel) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) {
            model._error.value = value
            PlaybackHealth.consumeProblem()
        }
    }
}
