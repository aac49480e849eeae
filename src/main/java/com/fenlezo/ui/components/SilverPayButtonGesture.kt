/*
 * Tracks one press on the pay button. It sets isPressed, turns the magnet on once the finger
 * strays past magnetMoveThreshold, and has magnetPos follow the finger within magnetMaxRadius. On
 * lift, both flags clear and a coroutine in scope runs the spring-back and onClick.
 */
package com.fenlezo.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.hypot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.awaitSilverPayButtonGesture(
    haptic: HapticFeedback,
    magnetMoveThreshold: Float,
    magnetMaxRadius: Float,
    scope: CoroutineScope,
    isPressed: MutableState<Boolean>,
    magnetActive: MutableState<Boolean>,
    magnetPos: MutableState<Offset>,
    onClick: () -> Unit
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    isPressed.value = true

    val grabPoint = down.position
    var activatedMagnet = false

    // Track the initial pointer until it is lifted or disappears
    do {
        val event = awaitPointerEvent()
        // Only the first finger counts, and if its change is absent from an event the press is
        // treated as released.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        val raw = change.position - grabPoint
        val dist = hypot(raw.x, raw.y)

        // The magnet latches, so once on it stays on even if the finger returns inside the
        // threshold.
        if (!activatedMagnet && dist > magnetMoveThreshold) {
            activatedMagnet = true
            magnetActive.value = true
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        }

        if (activatedMagnet) {
            // Limit the drag offset to the magnet's maximum radius
            val clamped = if (dist > magnetMaxRadius) raw * (magnetMaxRadius / dist) else raw
            magnetPos.value = clamped
        }
    } while (true)

    isPressed.value = false
    magnetActive.value = false

    val start = magnetPos.value
    scope.launch {
        runSilverPayMagnetRelease(activatedMagnet, onClick, start, magnetPos)
    }
}
