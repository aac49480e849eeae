/*
 * Turns raw pointer events into a press state, a clamped magnetic drag offset and a click that is
 * launched once the tracked pointer lifts or disappears. On each down it records tapPoint and sets
 * isPressed, and movement past magnetMoveThreshold switches the gesture into dragging, where
 * magnetPos follows the finger. On release the click runs in the caller's scope, after a
 * spring-back of the offset when dragging or after a fixed pause otherwise, each followed by
 * tapAfterReleaseDelayMs. The MutableState values are shared with the caller, which reads them to
 * draw the button.
 */
package com.fenlezo.ui.components

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.hypot

// Tracks press, optional magnetic drag and the delayed click after release.
internal suspend fun PointerInputScope.liquidGlassPointerInput(
	disabled: Boolean,
	haptic: HapticFeedback,
	enableMagnetic: Boolean,
	magnetMoveThreshold: Float,
	magnetMaxRadius: Float,
	scope: CoroutineScope,
	tapPoint: MutableState<Offset>,
	isPressed: MutableState<Boolean>,
	magnetActive: MutableState<Boolean>,
	magnetPos: MutableState<Offset>,
	tapAfterReleaseDelayMs: Long,
	onClick: () -> Unit,
) {
	// When disabled, the gesture loop is never installed, so none of the shared states change.
	if (disabled) return
	awaitEachGesture {
		// requireUnconsumed = false lets a press start even if a child already consumed the down.
		val down = awaitFirstDown(requireUnconsumed = false)
		haptic.performHapticFeedback(HapticFeedbackType.LongPress)
		tapPoint.value = down.position
		isPressed.value = true
		val pressPos = down.position
		var isDragging = false
		while (true) {
			val event = awaitPointerEvent()
			val ptr = event.changes.find { it.id == down.id }
			// A missing change also counts as release, so a lost pointer still leads to onClick.
			if (ptr == null || !ptr.pressed) {
				isPressed.value = false
				if (isDragging) {
					magnetActive.value = false
					// The offset is captured before launching so the spring starts from where the
					// finger left it.
					val startPos = magnetPos.value
					scope.launch {
						// Spring the magnet offset back to the origin
						animate(
							0f,
							1f,
							animationSpec = spring(
								dampingRatio = 0.5f,
								stiffness = 180f,
							),
						) { value, _ ->
							magnetPos.value = lerp(startPos, Offset.Zero, value)
						}
						magnetPos.value = Offset.Zero
						delay(tapAfterReleaseDelayMs)
						if (!disabled) onClick()
					}
				} else {
					scope.launch {
						delay(200)
						delay(tapAfterReleaseDelayMs)
						if (!disabled) onClick()
					}
				}
				break
			}
			val delta = ptr.position - pressPos
			val distance = hypot(delta.x, delta.y)
			// Drag mode is entered at most once per gesture, and with enableMagnetic false
			// magnetPos is never written.
			if (enableMagnetic && !isDragging && distance > magnetMoveThreshold) {
				isDragging = true
				magnetActive.value = true
				haptic.performHapticFeedback(HapticFeedbackType.LongPress)
			}
			if (isDragging) {
				// With radius 40 and delta (60, 80), the distance is 100, so the delta is scaled
				// by 0.4 to (24, 32).
				val dest = if (distance > magnetMaxRadius) delta * (magnetMaxRadius / distance) else delta
				magnetPos.value = dest
			}
		}
	}
}
