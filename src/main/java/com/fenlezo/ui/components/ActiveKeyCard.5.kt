package com.fenlezo.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * This is a pill-shaped bar with a left tap area, a wide center slot and a right tap area. onLeft
 * and onRight fire only on a completed tap.
 */
@Composable
fun SilverCapsule(
    leftText: String,
    onLeft: () -> Unit,
    rightText: String,
    onRight: () -> Unit,
    modifier: Modifier = Modifier,
    textScale: Float = 1f,
    center: @Composable () -> Unit,
) {
    val capsuleCols = capsuleColors()
    val silverColors = capsuleCols.bg
    val borderColor = capsuleCols.border
    val engraveColor = capsuleCols.engrave
    val lightColor = capsuleCols.light

    val shape = RoundedCornerShape(50)

    val haptic = LocalHapticFeedback.current
    // 눌린 쪽: -1=없음, 0=좌, 1=우. 눌린 쪽 구분선이 spring으로 두꺼워짐(1f→4f).
    var pressedIndex by remember { mutableStateOf(-1) }
    // Only one divider thickens at a time because pressedIndex holds a single side. A damping
    // ratio below 1 lets the width overshoot slightly before settling.
    val leftThickness by animateFloatAsState(
        targetValue = if (pressedIndex == 0) 4f else 1f,
        animationSpec = spring(dampingRatio = 0.55f, stiffness = 900f),
        label = "capsuleLeftDivider",
    )
    val rightThickness by animateFloatAsState(
        targetValue = if (pressedIndex == 1) 4f else 1f,
        animationSpec = spring(dampingRatio = 0.55f, stiffness = 900f),
        label = "capsuleRightDivider",
    )
    // 좌/우 영역 폭 비율 (0.6 / 3.6)
    val sideFraction = 1f / 6f

    // Height scales with textScale, e.g. 1.25 gives 100dp. The 50% corner radius keeps the ends
    // fully round at any height. Clip comes before drawBehind, so both gradients are cut to the
    // pill.
    Row(
        modifier = modifier
            .height((80 * textScale).dp)
            .clip(shape)
            .border(width = 1.dp, color = borderColor.copy(alpha = 0.8f), shape = shape)
            .drawBehind {
                val w = size.width
                val h = size.height

                drawRect(brush = Brush.linearGradient(colors = silverColors, start = Offset.Zero, end = Offset(w, h)), size = size)
                // Drawn over the diagonal silver base, this lightens the top and darkens the
                // bottom.
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0x55FFFFFF), Color(0x00FFFFFF), Color(0x22000000),
                        ),
                        startY = 0f,
                        endY = h,
                    ),
                    size = size,
                )

                // 좌/우 구분선 — 좌측 선은 왼쪽으로, 우측 선은 오른쪽으로 두꺼워짐
                val leftX = w * sideFraction
                // Dividers sit at 1/6 and 5/6 of the width to match the 0.6, 2.4 and 0.6 weights
                // below. Change both together, or the lines drift off the tap-area edges.
                val rightX = w - w * sideFraction
                val lineColor = Color(0x55000000)
                val baseThickness = 1f
                // At thickness 4 this rect spans leftX-3 to leftX+1. Its right edge stays fixed
                // while it widens into the left area.
                drawRect(
                    color = lineColor,
                    topLeft = Offset(leftX - (leftThickness - baseThickness), 0f),
                    size = Size(leftThickness, h),
                )
                drawRect(
                    color = lineColor,
                    topLeft = Offset(rightX, 0f),
                    size = Size(rightThickness, h),
                )
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 좌측 — 탭 영역
        Box(
            modifier = Modifier
                .weight(0.6f)
                .fillMaxHeight()
                .pointerInput(Unit) {
                    awaitEachGesture {
                        awaitFirstDown()
                        pressedIndex = 0
                        // Feedback fires on press, before it is known whether the press becomes a
                        // tap.
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        val up = waitForUpOrCancellation()
                        // This is reset on both release and cancellation, so the divider never
                        // stays thick.
                        pressedIndex = -1
                        // A null result means the gesture was cancelled, e.g. the pointer left the
                        // area or was consumed, so no tap is reported.
                        if (up != null) onLeft()
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            AutoFitEngravedText(
                text = leftText,
                maxFontSize = (12 * textScale).sp,
                engrave = engraveColor,
                light = lightColor,
                bold = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // 가운데 — center가 큰 영역 차지 (1:4:1)
        Box(
            modifier = Modifier.weight(2.4f),
            contentAlignment = Alignment.TopStart,
        ) {
            center()
        }

        // 우측 — 좌측과 동일 패턴
        Box(
            modifier = Modifier
                .weight(0.6f)
                .fillMaxHeight()
                .pointerInput(Unit) {
                    awaitEachGesture {
                        awaitFirstDown()
                        pressedIndex = 1
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        val up = waitForUpOrCancellation()
                        pressedIndex = -1
                        if (up != null) onRight()
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            AutoFitEngravedText(
                text = rightText,
                maxFontSize = (12 * textScale).sp,
                engrave = engraveColor,
                light = lightColor,
                bold = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
