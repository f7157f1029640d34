package com.belletia.sonora.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// ---- Sleep timer ---------------------------------------------------------
// Pauses playback after a chosen number of minutes. Ticks once a minute so the
// countdown can be shown.
internal suspend fun CoroutineScope.startSleepTimer(viewModel: SonoraViewModel, minutes: Int) {
        var left = minutes
        // Zero or negative minutes skip the wait and pause at once.
        while (left > 0 && isActive) {
            delay(60_000)
            left -= 1
            viewModel._sleepMinutesLeft.value = left
        }
        // Cancellation mid-countdown skips the pause and leaves the last minute count shown.
        if (isActive) {
            viewModel.controller?.pause()
            viewModel._sleepMinutesLeft.value = 0
        }
    }
