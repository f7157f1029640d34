package com.belletia.sonora.playback

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The Sonora player's current problem, until the UI has shown it. */
object PlaybackHealth {
    private val current = MutableStateFlow<String?>(null)
    val problem: StateFlow<String?> = current.asStateFlow()

    fun report(message: String) {
        // This replaces any problem not yet consumed; only the latest one is kept.
        current.value = message
    }

    fun consumeProblem() {
        current.value = null
    }
}
