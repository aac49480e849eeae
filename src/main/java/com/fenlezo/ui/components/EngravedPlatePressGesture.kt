/*
 * Handles one press: on first touch it vibrates and sets the pressed flag, clears it once every
 * pointer lifts, then runs the click after 160 ms in the given scope.
 */
package com.fenlezo.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.pressGesture(
	haptic: HapticFeedback,
	scope: CoroutineScope,
	isPressed: MutableState<Boolean>,
	onClick: () -> Unit,
) {
	awaitFirstDown(requireUnconsumed = false)
	haptic.performHapticFeedback(HapticFeedbackType.LongPress)
	isPressed.value = true
	// Each new event is checked, and the loop ends only when no pointer change in it is still
	// pressed.
	while (awaitPointerEvent().changes.any { it.pressed }) {
		// Wait until release
	}
	isPressed.value = false
	// Let the release animation play before firing the click
	scope.launch {
		delay(160L)
		onClick()
	}
}
