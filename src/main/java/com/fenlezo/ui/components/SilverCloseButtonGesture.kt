package com.fenlezo.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * On first down: haptic + pressed state. Once every pointer is released,
 * clears the pressed state and launches the click in [scope].
 */
internal suspend fun AwaitPointerEventScope.silverCloseButtonGesture(
    haptic: HapticFeedback,
    scope: CoroutineScope,
    isPressed: MutableState<Boolean>,
    onClick: () -> Unit
) {
    // Accepting consumed downs lets the press register even if a child already consumed it.
    awaitFirstDown(requireUnconsumed = false)
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    isPressed.value = true
    var event = awaitPointerEvent()
    // Loops until no pointer in the event is pressed, so a second finger still down keeps the
    // button pressed and delays the click.
    while (event.changes.any { change -> change.pressed }) {
        event = awaitPointerEvent()
    }
    isPressed.value = false
    // The click runs in its own coroutine, after the pressed state is cleared, so it never blocks
    // the gesture handler.
    scope.launch { onClick() }
}
