package com.fenlezo.ui.components

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.hypot

/**
 * `silverPowerButtonGesture(...)` applies long-press haptic, pressed state and a drag magnet within caps; on release it springs the magnet back to zero (if it was active) and runs [onClick] after a short delay.
 */
internal suspend fun AwaitPointerEventScope.silverPowerButtonGesture(
    haptic: HapticFeedback,
    magnetMoveThreshold: Float,
    magnetMaxRadius: Float,
    scope: CoroutineScope,
    tapPoint: MutableState<Offset>,
    isPressed: MutableState<Boolean>,
    magnetActive: MutableState<Boolean>,
    magnetPos: MutableState<Offset>,
    onClick: () -> Unit,
    currentEnabled: androidx.compose.runtime.State<Boolean>,
    currentIsConnecting: androidx.compose.runtime.State<Boolean>,
    currentIsOn: androidx.compose.runtime.State<Boolean>,
    fillTrigger: MutableState<Boolean>,
) {
    // This also takes downs that children already consumed, so the press is still seen when an
    // inner element handles it.
    val down = awaitFirstDown(requireUnconsumed = false)
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    tapPoint.value = down.position
    isPressed.value = true
    val start = down.position
    var magnetized = false
    while (true) {
        val event = awaitPointerEvent()
        // If the tracked pointer is missing from an event, the gesture ends as if released.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        val raw = change.position - start
        val dist = hypot(raw.x, raw.y)
        // The magnet engages once per gesture, only after the finger moves past the threshold, so
        // small jitter stays a plain press.
        if (!magnetized && dist > magnetMoveThreshold) {
            magnetized = true
            magnetActive.value = true
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        }
        if (magnetized) {
            magnetPos.value = if (dist > magnetMaxRadius) {
                // Scales the offset onto the radius while keeping its direction: a raw offset of
                // (30, 40) with radius 25 gives (15, 20).
                raw * (magnetMaxRadius / dist)
            } else {
                raw
            }
        }
    }
    isPressed.value = false
    if (magnetized) {
        magnetActive.value = false
        val catchFrom = magnetPos.value
        // The spring and the click run in the outer scope, so they finish after this gesture's
        // scope has returned.
        scope.launch {
            animate(0f, 1f, animationSpec = spring(dampingRatio = 0.5f, stiffness = 180f)) { t, _ ->
                magnetPos.value = lerp(catchFrom, Offset.Zero, t)
            }
            magnetPos.value = Offset.Zero
            delay(30L)
            // Enabled and connecting are read at the moment the click fires, not at press time, so
            // a state change during the delay blocks the click.
            if (currentEnabled.value && !currentIsConnecting.value) {
                // The fill is set to the opposite of the current on state before onClick runs.
                fillTrigger.value = !currentIsOn.value
                onClick()
            }
        }
    } else {
        scope.launch {
            delay(200L)
            delay(30L)
            if (currentEnabled.value && !currentIsConnecting.value) {
                fillTrigger.value = !currentIsOn.value
                onClick()
            }
        }
    }
}
