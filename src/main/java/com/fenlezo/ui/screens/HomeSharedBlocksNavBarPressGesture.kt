/*
 * One press cycle for a nav bar button: the first touch vibrates and marks the button pressed, and
 * the click fires only after all pointers lift.
 */
package com.fenlezo.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Жест кнопки навбара: вибрация и отметка нажатия, клик — после отпускания всех пальцев. */
internal suspend fun AwaitPointerEventScope.navBarPressGesture(
    haptic: HapticFeedback,
    onPressChange: (Boolean) -> Unit,
    onClick: () -> Unit,
    pressed: MutableState<Boolean>,
) {
    // This counts the touch even if another handler already consumed it.
    awaitFirstDown(requireUnconsumed = false)
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    pressed.value = true
    onPressChange(true)
    var next = awaitPointerEvent()
    // The loop runs until no change reports a pressed pointer, so a second finger keeps the press
    // alive.
    while (next.changes.any { it.pressed }) {
        next = awaitPointerEvent()
    }
    pressed.value = false
    onPressChange(false)
    onClick()
}
