/*
 * Animates magnetPos from the release offset back to zero with a bouncy spring, then calls onClick
 * after a short pause unless the button is disabled or connecting.
 */
package com.fenlezo.ui.components

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import kotlinx.coroutines.delay

suspend fun magnetRelease(
    enabled: Boolean,
    isConnecting: Boolean,
    onClick: () -> Unit,
    start: Offset,
    magnetPos: MutableState<Offset>,
) {
    // Spring the dragged content back to its resting position.
    animate(0f, 1f, 0f, spring(dampingRatio = 0.5f, stiffness = 180f)) { v, _ ->
        magnetPos.value = lerp(start, Offset.Zero, v)
    }
    // Sets the offset to exactly zero once the spring finishes.
    magnetPos.value = Offset.Zero
    delay(30)
    if (enabled && !isConnecting) onClick()
}
