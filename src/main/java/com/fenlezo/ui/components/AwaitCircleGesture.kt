/*
 * Handles one press: it records where the press began, follows the first pointer until it lifts,
 * and once the pointer moves past a threshold switches to a magnet mode that publishes a
 * radius-clamped drag offset. On release it launches magnetRelease or tapRelease on the given
 * scope.
 */
package com.fenlezo.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.hypot

suspend fun AwaitPointerEventScope.awaitCircleGesture(
    haptic: HapticFeedback,
    magnetMoveThreshold: Float,
    magnetMaxRadius: Float,
    scope: CoroutineScope,
    tapPoint: MutableState<Offset>,
    isPressed: MutableState<Boolean>,
    magnetActive: MutableState<Boolean>,
    magnetPos: MutableState<Offset>,
    enabled: Boolean,
    isConnecting: Boolean,
    onClick: () -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    tapPoint.value = down.position
    isPressed.value = true

    val grabPoint = down.position
    var magnetOn = false
    var event = awaitPointerEvent()

    // Track the initial pointer until it is lifted or disappears.
    while (true) {
        // Only the original pointer id is followed, and losing that pointer ends tracking just as
        // a lift does.
        val moved = event.changes.firstOrNull { it.id == down.id }
        if (moved == null || !moved.pressed) break

        val delta = moved.position - grabPoint
        val dist = hypot(delta.x, delta.y)

        // Magnet mode turns on at most once per press; a distance equal to the threshold does not
        // turn it on.
        if (!magnetOn && dist > magnetMoveThreshold) {
            magnetOn = true
            magnetActive.value = true
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        }
        if (magnetOn) {
            // Limit the drag offset to the magnet radius.
            val clamped =
                if (dist > magnetMaxRadius) delta * (magnetMaxRadius / dist) else delta
            magnetPos.value = clamped
        }
        event = awaitPointerEvent()
    }

    isPressed.value = false
    if (magnetOn) {
        magnetActive.value = false
        // The last clamped offset is captured here so the spring-back starts from it.
        val start = magnetPos.value
        scope.launch {
            magnetRelease(enabled, isConnecting, onClick, start, magnetPos)
        }
    } else {
        scope.launch {
            tapRelease(enabled, isConnecting, onClick)
        }
    }
}
