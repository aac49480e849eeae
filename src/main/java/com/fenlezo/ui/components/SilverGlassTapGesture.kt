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
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Handles the press and magnetic drag interaction for the Silver Glass button.
 *
 * A press counts only inside the visible pill (80% of the bounds) and gives haptic feedback.
 *  - enableMagnetic = true  : moving past the threshold turns on magnetic mode; the magnet offset
 *                             follows the drag, limited to the max radius. On release it springs back.
 *  - enableMagnetic = false : no magnetic mode; on release a short pause is added before the click.
 * After release, onClick runs following tapAfterReleaseDelayMs unless the button is disabled or
 * a parent, such as a scroll, took the gesture.
 */
public class SilverGlassTapGesture(
    public val haptic: HapticFeedback,
    public val enableMagnetic: Boolean,
    public val magnetMoveThreshold: Float,
    public val magnetMaxRadius: Float,
    public val coroutineScope: CoroutineScope,
    public val tapPoint: MutableState<Offset>,
    public val isPressed: MutableState<Boolean>,
    public val magnetActive: MutableState<Boolean>,
    public val magnetPos: MutableState<Offset>,
    public val tapAfterReleaseDelayMs: Long,
    public val disabled: Boolean,
    public val onClick: () -> Unit,
) {

    public suspend fun AwaitPointerEventScope.awaitGesture() {
        // requireUnconsumed = false lets a press that another handler already consumed still start
        // this gesture.
        val down = awaitFirstDown(requireUnconsumed = false)
        val visW = size.width * 0.8f
        val visH = size.height * 0.8f
        val left = (size.width - visW) / 2f
        val top = (size.height - visH) / 2f
        val px = down.position.x
        val py = down.position.y
        val r = minOf(visW, visH) / 2f
        // Clamps the press onto the pill's straight center segment, so the radius check below also
        // covers the rounded ends. Example: 100x50 bounds give visW 80, visH 40, left 10, r 20, so
        // cx lies in 30..70 and cy is 25. A pill taller than wide has its segment upright.
        val cx = px.coerceIn(left + r, left + visW - r)
        val cy = py.coerceIn(top + r, top + visH - r)
        // Hit test against the rounded pill: nearest point on the center line, then radius check
        val inside = if (px < left || px > left + visW || py < top || py > top + visH) {
            false
        } else {
            val dx = px - cx
            val dy = py - cy
            dx * dx + dy * dy <= r * r
        }
        // Presses in the outer 20% margin or the clipped corners are ignored entirely: no haptic,
        // no pressed state, no click.
        if (!inside) {
            return
        }
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        tapPoint.value = down.position
        isPressed.value = true
        val grabPoint = down.position
        var magnetEngaged = false
        // Set once another handler, such as a parent scroll, consumes a move of this pointer.
        var taken = false
        while (true) {
            val event = awaitPointerEvent()
            // Only the first pointer is tracked; its disappearance or lift ends the gesture.
            val change = event.changes.firstOrNull { it.id == down.id }
            if (change == null || !change.pressed) {
                isPressed.value = false
                if (magnetEngaged) {
                    magnetActive.value = false
                    val startPos = magnetPos.value
                    coroutineScope.launch {
                        animate(
                            initialValue = 0f,
                            targetValue = 1f,
                            animationSpec = spring(dampingRatio = 0.5f, stiffness = 180f)
                        ) { value, _ ->
                            magnetPos.value = lerp(startPos, Offset.Zero, value)
                        }
                        // Snaps exactly to zero after the spring, since the last animation frame
                        // may not land there.
                        magnetPos.value = Offset.Zero
                        // The click waits for the spring-back to finish, then the extra delay.
                        delay(tapAfterReleaseDelayMs)
                        // disabled is read as captured when this object was built, not at release
                        // time.
                        if (!disabled && !taken) {
                            onClick()
                        }
                    }
                } else {
                    coroutineScope.launch {
                        // Without magnetic travel, 200 ms is added before the configured delay.
                        delay(200L)
                        delay(tapAfterReleaseDelayMs)
                        if (!disabled && !taken) {
                            onClick()
                        }
                    }
                }
                return
            }
            // A parent, such as a scroll, consumes the move after this handler, in the final pass.
            if (awaitPointerEvent(PointerEventPass.Final).changes.any { it.isConsumed }) taken = true
            var raw = change.position - grabPoint
            val dist = Math.hypot(raw.x.toDouble(), raw.y.toDouble()).toFloat()
            // Magnetic mode engages at most once per press, on the first move beyond the threshold
            // from the down point.
            if (enableMagnetic && !magnetEngaged && dist > magnetMoveThreshold) {
                magnetEngaged = true
                magnetActive.value = true
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            }
            if (magnetEngaged) {
                // Scales the offset back onto the max-radius circle keeping its direction.
                // Example: max 40, drag (60, 80) with dist 100 becomes (24, 32).
                if (dist > magnetMaxRadius) {
                    raw = raw * (magnetMaxRadius / dist)
                }
                magnetPos.value = raw
            }
        }
    }
}
