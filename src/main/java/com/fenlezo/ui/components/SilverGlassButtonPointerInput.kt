package com.fenlezo.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/**
 * `silverGlassButtonPointerInput(...)` dispatches each gesture to [silverGlassButtonGesture] unless disabled.
 */
internal suspend fun PointerInputScope.silverGlassButtonPointerInput(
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
    // A disabled button returns before any gesture loop starts, so it never reads pointer events
    // and never calls onClick.
    if (disabled) return
    // Each pass handles one full gesture, from first down to release, then waits for the next one.
    awaitEachGesture {
        silverGlassButtonGesture(
            haptic = haptic,
            enableMagnetic = enableMagnetic,
            magnetMoveThreshold = magnetMoveThreshold,
            magnetMaxRadius = magnetMaxRadius,
            scope = scope,
            tapPoint = tapPoint,
            isPressed = isPressed,
            magnetActive = magnetActive,
            magnetPos = magnetPos,
            tapAfterReleaseDelayMs = tapAfterReleaseDelayMs,
            disabled = disabled,
            onClick = onClick,
        )
    }
}
