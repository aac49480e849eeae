/*
 * Finishes a pay-button press. If the magnet was active, a spring eases magnetPos from the release
 * point back to zero before onClick runs, and otherwise onClick waits a fixed pause.
 */
package com.fenlezo.ui.components

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import kotlinx.coroutines.delay

internal suspend fun runSilverPayMagnetRelease(
    activatedMagnet: Boolean,
    onClick: () -> Unit,
    start: Offset,
    magnetPos: MutableState<Offset>
) {
    if (activatedMagnet) {
        val magnetAnim = spring<Float>(0.5f, 180f)
        // Spring the magnet back from where it was released to the centre
        animate(0f, 1f, animationSpec = magnetAnim) { v, _ ->
            magnetPos.value = lerp(start, Offset.Zero, v)
        }
        magnetPos.value = Offset.Zero
        delay(30)
        onClick()
    } else {
        // Without a magnet drag, onClick fires 230 ms after release in total rather than after a
        // spring.
        delay(200)
        delay(30)
        onClick()
    }
}
