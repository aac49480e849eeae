/*
 * On first touch it vibrates and sets the pressed flag; once every pointer lifts it clears the
 * flag and calls onClose 160 ms later.
 */
package com.fenlezo.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.awaitEngravedTitlePressAndDip(
	haptic: HapticFeedback,
	scope: CoroutineScope,
	isPressed: MutableState<Boolean>,
	onClose: () -> Unit,
) {
	awaitFirstDown(requireUnconsumed = false)
	haptic.performHapticFeedback(HapticFeedbackType.LongPress)
	isPressed.value = true
	while (awaitPointerEvent().changes.any { it.pressed }) {
		// Wait until release
	}
	isPressed.value = false
	// Launched, not awaited, so this returns at release while the close waits in scope.
	scope.launch {
		delay(160L)
		onClose()
	}
}
