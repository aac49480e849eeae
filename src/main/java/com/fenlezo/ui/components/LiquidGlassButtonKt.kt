package com.fenlezo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope

// State readers and writers for the circle button's press, magnet and tap-point handling.
private fun readIsPressed(isPressedState: MutableState<Boolean>): Boolean =
    isPressedState.value

/**
 * Any composable or draw block that read this state updates after the write.
 */
internal fun writeIsPressed(isPressedState: MutableState<Boolean>, value: Boolean) {
    isPressedState.value = value
}

private fun readMagnetActive(magnetActiveState: MutableState<Boolean>): Boolean =
    magnetActiveState.value

internal fun writeMagnetActive(magnetActiveState: MutableState<Boolean>, value: Boolean) {
    magnetActiveState.value = value
}

internal fun readMagnetPos(magnetPosState: MutableState<Offset>): Offset =
    magnetPosState.value

internal fun writeMagnetPos(magnetPosState: MutableState<Offset>, value: Offset) {
    magnetPosState.value = value
}

private fun readTapPoint(tapPointState: MutableState<Offset>): Offset =
    tapPointState.value

/**
 * The point persists until the next write, so every confetti frame originates from the most recent
 * tap.
 */
internal fun writeTapPoint(tapPointState: MutableState<Offset>, value: Offset) {
    tapPointState.value = value
}

// Draws the confetti burst from the last tap point at the animation's current progress.
private fun DrawScope.drawConfettiBehind(confetti: Animatable<Float, *>, tapPoint: MutableState<Offset>) {
    // Both values are read inside the draw scope, so a new tap point or confetti frame invalidates
    // only drawing, not recomposition.
    drawLightningConfetti(
        origin = readTapPoint(tapPoint),
        progress = confetti.value,
    )
}
