/*
 * Runs one press cycle for the right segment: it buzzes, highlights index 1 while any pointer
 * stays down, then clears the highlight and fires onRight.
 */
package com.fenlezo.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.awaitSilverCapsuleRightPress(
    haptic: HapticFeedback,
    onRight: () -> Unit,
    pressedIndex: MutableState<Int>
) {
    awaitFirstDown(requireUnconsumed = false)
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    pressedIndex.value = 1

    // Keep the segment highlighted until every pointer is released
    do {
        val event = awaitPointerEvent()
        val stillDown = event.changes.any { it.pressed }
    } while (stillDown)

    // -1 means no segment is highlighted, and it is set before onRight runs so the callback
    // already sees the cleared state.
    pressedIndex.value = -1
    onRight()
}
