package com.fenlezo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope

// Small state read and write helpers for the close button and a drawing helper that paints confetti behind the button.
private fun readIsPressed(isPressed: MutableState<Boolean>): Boolean = isPressed.value

/**
 * Writing through the MutableState lets Compose invalidate whatever read isPressed, so pressed
 * styling updates without passing new parameters.
 */
private fun writeIsPressed(isPressed: MutableState<Boolean>, value: Boolean) {
    isPressed.value = value
}

private fun readMagnetActive(magnetActive: MutableState<Boolean>): Boolean = magnetActive.value

private fun writeMagnetActive(magnetActive: MutableState<Boolean>, value: Boolean) {
    magnetActive.value = value
}

private fun readMagnetPos(magnetPos: MutableState<Offset>): Offset = magnetPos.value

private fun writeMagnetPos(magnetPos: MutableState<Offset>, value: Offset) {
    magnetPos.value = value
}

private fun readTapPoint(tapPoint: MutableState<Offset>): Offset = tapPoint.value

/**
 * Store the tap before starting the confetti animation so the first frame begins at the new point.
 */
private fun writeTapPoint(tapPoint: MutableState<Offset>, value: Offset) {
    tapPoint.value = value
}

private fun readCloseFocused(closeFocused: MutableState<Boolean>): Boolean = closeFocused.value

private fun writeCloseFocused(closeFocused: MutableState<Boolean>, value: Boolean) {
    closeFocused.value = value
}

// Draws the confetti burst from the last tap point at the current animation progress.
private fun drawConfettiBehind(
    confetti: Animatable<Float, AnimationVector1D>,
    tapPoint: MutableState<Offset>,
    drawBehind: DrawScope,
) {
    // Both values are read at call time, so each draw paints the current animation progress from
    // the latest tap point rather than values captured earlier.
    drawBehind.drawLightningConfetti(readTapPoint(tapPoint), confetti.value)
}
