/*
 * Handles one left-key press: on the first touch it gives haptic feedback and marks index 0 as
 * pressed, then fires onLeft only once every pointer has lifted.
 */
package com.fenlezo.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.awaitLeftPress(
    haptic: HapticFeedback,
    onLeft: () -> Unit,
    pressedIndex: MutableState<Int>
) {
    // requireUnconsumed = false lets the press start even if another handler already consumed the
    // down event.
    awaitFirstDown(requireUnconsumed = false)
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    pressedIndex.value = 0
    // Ждём отпускания всех указателей
    var wasDown = true
    while (wasDown) {
        val event = awaitPointerEvent()
        wasDown = event.changes.any { it.pressed }
    }
    pressedIndex.value = -1
    onLeft()
}
