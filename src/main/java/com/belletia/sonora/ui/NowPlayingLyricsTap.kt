package com.belletia.sonora.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

/** Tap gesture handler: tapping the artwork area opens the inline lyrics view.
 * Ignored for live streams. */
internal class NowPlayingLyricsTap(
    private val isLive: State<Boolean>,
    private val showLyricsInline: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        // Only opens lyrics; a tap never closes them, so closing is left to the downward swipe.
        scope.detectTapGestures(onTap = {
            if (!isLive.value) showLyricsInline.value = true
        })
    }
}
