package com.fenlezo.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SilverTwoButtonCapsule(
    leftText: String,
    onLeft: () -> Unit,
    rightText: String,
    onRight: () -> Unit,
    modifier: Modifier = Modifier,
    textScale: Float = 1f
) {
    val cc = capsuleColors()

    val silverColors = cc.bg
    val borderColor = cc.border
    val engrave = cc.engrave
    val light = cc.light

    // 50 means 50 percent of the height, which rounds the ends into a pill.
    val capsule = RoundedCornerShape(50)

    // Le due metà rispondono separatamente; pressedIndex indica quella premuta (-1 = nessuna).
    val haptic = LocalHapticFeedback.current
    var pressedIndex by remember { mutableStateOf(-1) }
    // Both halves share this width, so pressing either one widens the divider from 1dp to 3dp. A
    // damping ratio below 1 lets the spring overshoot a little before it settles.
    val dividerWidth by animateFloatAsState(
        targetValue = if (pressedIndex >= 0) 3.0f else 1.0f,
        animationSpec = spring(dampingRatio = 0.55f, stiffness = 900f),
        label = "capsuleDivider"
    )

    Row(
        modifier = modifier
            .height(56.dp * textScale)
            .clip(capsule)
            .border(1.dp, borderColor.copy(alpha = 0.8f), capsule)
            .drawBehind {
                val w = size.width
                val h = size.height
                drawRect(
                    brush = Brush.linearGradient(
                        colors = silverColors,
                        start = Offset(0f, 0f),
                        end = Offset(w, h)
                    )
                )
                // This overlay is drawn after the diagonal base so it stays on top: a light band
                // at the top fading to a dark band at the bottom.
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0x55FFFFFF),
                            Color(0x00FFFFFF),
                            Color(0x22000000)
                        ),
                        startY = 0f,
                        endY = h
                    )
                )
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Metà sinistra — zona premibile indipendente
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .pointerInput(Unit) {
                    awaitEachGesture {
                        awaitFirstDown()
                        pressedIndex = 0
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        val up = waitForUpOrCancellation()
                        pressedIndex = -1
                        // waitForUpOrCancellation returns null when the gesture is cancelled or
                        // the finger slides off this half, so only a release inside the half runs
                        // onLeft. pressedIndex is reset before that check, so the divider narrows
                        // in both cases.
                        if (up != null) onLeft()
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // Font size scales the same way, so textScale 1.2 gives 15.6sp.
            AutoFitEngravedText(leftText, (13 * textScale).sp, engrave, light, bold = true, modifier = Modifier.fillMaxWidth())
        }

        // Divisore che si ispessisce mentre una delle due metà è premuta
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .width(dividerWidth.dp)
                .background(Color(0x55000000))
        )

        // Metà destra — zona premibile indipendente
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .pointerInput(Unit) {
                    awaitEachGesture {
                        awaitFirstDown()
                        pressedIndex = 1
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        val up = waitForUpOrCancellation()
                        pressedIndex = -1
                        // Only a release inside this half runs onRight. A cancelled gesture gives
                        // null and still clears pressedIndex.
                        if (up != null) onRight()
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            AutoFitEngravedText(rightText, (13 * textScale).sp, engrave, light, bold = true, modifier = Modifier.fillMaxWidth())
        }
    }
}
