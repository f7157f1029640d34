package com.belletia.sonora.ui

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Detects an upward swipe on the mini player and fires [onExpand] when the drag
 * distance exceeds the threshold. */
internal class MiniPlayerExpandDrag(
    private val onExpand: () -> Unit,
) {
    /**
     * Accumulates the total vertical travel of one drag and fires only after release, so a slow
     * drag that ends beyond 40px upward still counts.
     */
    suspend operator fun invoke(scope: PointerInputScope) {
        val thresholdPx = 40f
        var dragOffset = 0f
        scope.detectVerticalDragGestures(
            onDragEnd = {
                // Only upward drag matters; reset for next gesture.
                if (dragOffset < -thresholdPx) onExpand()
                dragOffset = 0f
            },
            onDragCancel = { dragOffset = 0f },
            onVerticalDrag = { _, dragAmount ->
                dragOffset += dragAmount
            },
        )
    }
}
