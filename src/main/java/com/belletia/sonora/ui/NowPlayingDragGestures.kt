/*
 * Turns each finished drag on the now-playing screen into at most one action: skipping tracks,
 * closing the lyrics or the screen, opening the lyrics, or going to the album. Offsets build up
 * while the finger moves and reset on end or cancel. The shared lyrics flag is both read and
 * written here, so the same swipe does different things depending on whether the lyrics are
 * showing.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

/** Full-screen drag gesture handler: horizontal swipes skip tracks, vertical swipes
 * navigate to album/lyrics/close. Consumes drag events. */
internal class NowPlayingDragGestures(
    private val vm: SonoraViewModel,
    private val onBack: () -> Unit,
    private val onGoToAlbum: (String) -> Unit,
    private val showLyricsInline: MutableState<Boolean>,
    private val isLive: State<Boolean>,
    private val albumId: State<String?>,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        val swipeThresh = 80f
        val verticalThreshold = 120f
        var dragX = 0f
        var dragY = 0f

        // The dominant axis decides the action. For example, dx -100 and dy 60 gives |x| > |y| and
        // -100 < -80, so vm.next() runs. A tie goes to the vertical branch.
        scope.detectDragGestures(
            onDragEnd = {
                val absX = abs(dragX)
                val absY = abs(dragY)

                if (absX > absY) {
                    if (dragX < -swipeThresh) vm.next()
                    else if (dragX > swipeThresh) vm.previous()
                } else {
                    // Swipe down
                    if (dragY > verticalThreshold) {
                        // A first downward swipe only hides the inline lyrics, and a later one
                        // leaves through onBack.
                        if (showLyricsInline.value) {
                            showLyricsInline.value = false
                        } else {
                            onBack()
                        }
                    // Swipe up
                    } else if (dragY < -(verticalThreshold - 10f)) {
                        // The upward threshold is 110 px, not 120, so dy -115 counts as a swipe
                        // up. Upward swipes do nothing for live streams.
                        if (!isLive.value) {
                            if (!showLyricsInline.value) {
                                showLyricsInline.value = true
                            } else {
                                // With no album id, a second upward swipe does nothing.
                                albumId.value?.let { onGoToAlbum(it) }
                            }
                        }
                    }
                }
                dragX = 0f
                dragY = 0f
            },
            onDragCancel = {
                dragX = 0f
                dragY = 0f
            },
            onDrag = { change, amount ->
                change.consume()
                dragX += amount.x
                dragY += amount.y
            },
        )
    }
}
