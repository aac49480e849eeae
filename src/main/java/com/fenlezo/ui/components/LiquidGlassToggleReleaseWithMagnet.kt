package com.fenlezo.ui.components

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import kotlinx.coroutines.delay

/**
 * Release + flip on pointer-up with magnet-chase content displacement.
 * Mirrors [LiquidGlassCloseButtonGesture]'s magnet release: spring the magnet
 * offset back to 0, wait one frame, then flip the checked state.
 *
 * The spring values (damping 0.5f, stiffness 180f) are the same as the
 * close button's magnet-back.
 *
 * The click-after-magnet-clear pattern uses one `delay(30)` frame for the
 * layout pass to land before the state flip.
 */
internal class LiquidGlassToggleReleaseWithMagnet(
    private val onCheckedChange: (Boolean) -> Unit,
    private val start: Offset,
    private val magnetPos: MutableState<Offset>,
    private val currentChecked: State<Boolean>,
) {
    /**
     * Suspends for the whole spring plus 30ms; if the caller's coroutine is cancelled before then,
     * the flip is skipped.
     */
    suspend fun release() {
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
        // Yield one frame so the magnetPos=0 layout pass lands before the
        // state flip.
        delay(30)
        // Reads the checked state now, not when release started, so the flip inverts the latest
        // value.
        onCheckedChange(!currentChecked.value)
    }
}
