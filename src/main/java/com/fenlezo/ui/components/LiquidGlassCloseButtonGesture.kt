package com.fenlezo.ui.components

import androidx.compose.animation.core.Spring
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

/**
 * Resolve the press sequence on the close capsule: magnet clamping and the
 * spring return on release.
 *
 * HOW IT WORKS:
 * - First finger down acquires a fixed grabPoint and arms the press state.
 * - For each subsequent MOVEMENT frame we recompute the offset relative to
 *   grabPoint — this is the magnet vector, clamped to `magnetMaxRadius`.
 *   The magnet only engages once the pointer moves past `magnetMoveThreshold`.
 * - On RELEASE (pointer up or gone), if the magnet was engaged we lerp the
 *   content position from magnetPos back to Offset.Zero with a slightly-bouncy
 *   spring, wait one layout tick, then fire onClick(). Otherwise onClick()
 *   fires after a fixed 200ms press beat plus one layout tick.
 */
class LiquidGlassCloseButtonGesture(
    private val haptic: HapticFeedback,
    private val magnetMoveThreshold: Float,
    private val magnetMaxRadius: Float,
    private val scope: CoroutineScope,
    private val tapPoint: MutableState<Offset>,
    private val isPressed: MutableState<Boolean>,
    private val magnetActive: MutableState<Boolean>,
    private val magnetPos: MutableState<Offset>,
    private val onClick: () -> Unit,
) {
    suspend fun AwaitPointerEventScope.awaitGesture() {
        // Accept the down even if another handler already consumed it, so the press still
        // registers.
        val down = awaitFirstDown(requireUnconsumed = false)
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        tapPoint.value = down.position
        isPressed.value = true
        // Fixed for the whole press: offsets are measured from where the finger landed, not from
        // the previous frame.
        val grabPoint = down.position
        var magnetEngaged = false
        while (true) {
            val event = awaitPointerEvent()
            // Only the first finger is followed; if its change is missing from an event, that
            // counts as a release.
            val change = event.changes.firstOrNull { it.id == down.id }
            if (change == null || !change.pressed) {
                // Pointer lifted or gone: release the press state first.
                isPressed.value = false
                if (magnetEngaged) {
                    magnetActive.value = false
                    // Spring the magnet offset back to rest, then fire the click.
                    val start = magnetPos.value
                    // Runs in the outer scope because this function returns right away; if that
                    // scope is cancelled first, onClick never fires.
                    scope.launch {
                        animate(
                            initialValue = 0f,
                            targetValue = 1f,
                            animationSpec = spring(
                                dampingRatio = Spring.DampingRatioLowBouncy,
                                stiffness = 180f,
                            ),
                        ) { value, _ ->
                            magnetPos.value = lerp(start, Offset.Zero, value)
                        }
                        // Pins the rest value to exactly Offset.Zero.
                        magnetPos.value = Offset.Zero
                        // Yield one frame so the magnetPos=0 layout pass
                        // lands before the state flip.
                        delay(30)
                        onClick()
                    }
                } else {
                    // No magnet engaged (user didn't move far). Fire the click
                    // after the fixed 200ms press beat.
                    scope.launch {
                        // A tap waits 230ms in total before onClick.
                        delay(200)
                        delay(30)
                        onClick()
                    }
                }
                // Ends this press; another gesture needs a new awaitGesture call.
                return
            }
            // Continue chasing the pointer — offset relative to the grab point.
            val raw = change.position - grabPoint
            // Euclidean distance, e.g. raw (30, 40) gives 50.
            val dist = Math.hypot(raw.x.toDouble(), raw.y.toDouble()).toFloat()
            // Strictly greater: a move of exactly the threshold does not engage. Once engaged, it
            // stays engaged for the rest of the press.
            if (!magnetEngaged && dist > magnetMoveThreshold) {
                magnetEngaged = true
                magnetActive.value = true
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            }
            if (magnetEngaged) {
                val clampedPos = if (dist > magnetMaxRadius) {
                    // Keeps the direction but caps the length, e.g. raw (30, 40), dist 50, radius
                    // 25 gives (15, 20).
                    raw * (magnetMaxRadius / dist)
                } else {
                    raw
                }
                magnetPos.value = clampedPos
            }
        }
    }
}
