package com.fenlezo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// Pressable capsule button that squishes when touched and shifts its content toward the pointer.
@Composable
fun SilverPayButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    textScale: Float = 1.0f
) {
    val capsuleCols = capsuleColors()
    val silverColors = capsuleCols.bg
    val borderColor = capsuleCols.border
    val engraveColor = capsuleCols.engrave
    val lightColor = capsuleCols.light

    val baseCorner = 16f
    val baseHPad = 28f
    val baseVPad = 14f
    val baseFontSize = 16f
    
    // Corners, padding and font all scale with textScale. At 1.5 the corner radius is 24 dp.
    val cornerRadius = (baseCorner * textScale).dp
    val corner = RoundedCornerShape(cornerRadius)
    
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val isPressedState = remember { mutableStateOf(false) }
    val magnetActiveState = remember { mutableStateOf(false) }
    val magnetPosState = remember { mutableStateOf(Offset.Zero) }
    
    // Squish animation states
    val squish = remember { Animatable(0f) }

    // Magnet settings
    val magnetMaxRadius = 40f
    val magnetMoveThreshold = 10f

    // Trigger squish animation when pressed change
    val pressed = isPressedState.value
    // A change in pressed cancels any animateTo still running, so a quick release springs back
    // from wherever the squish had reached.
    LaunchedEffect(pressed) {
        if (isPressedState.value) {
            // Squish down
            squish.animateTo(1f, tween(50))
        } else {
            // Spring up with bounce
            squish.animateTo(
                0f,
                spring(
                    dampingRatio = 0.45f,
                    stiffness = 280f
                )
            )
        }
    }

    Box(
        modifier = modifier
            .pointerInput(Unit) {
                awaitEachGesture {
                    // Setting requireUnconsumed to false starts the press even if another handler
                    // already consumed the down.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val pointerId = down.id
                    isPressedState.value = true
                    
                    // Haptics
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)

                    var currentOffset = Offset.Zero

                    while (true) {
                        val event = awaitPointerEvent()
                        // If the tracked pointer is missing from the event, the loop ends the same
                        // way as a release.
                        val change = event.changes.find { it.id == pointerId } ?: break
                        
                        if (change.pressed) {
                            val dragDistance = change.position - currentOffset
                            
                            if (!magnetActiveState.value) {
                                // Drifting Phase
                                if (dragDistance.getDistance() < magnetMoveThreshold) {
                                    magnetActiveState.value = false
                                } else {
                                    magnetActiveState.value = true
                                }
                            }

                            if (magnetActiveState.value) {
                                // Magnetic following phase
                                val targetShift = (change.position - down.position)
                                val springForce = 0.12f
                                val force = targetShift * springForce
                                
                                val damping = 0.75f
                                // Each move blends 75% of the previous offset with 12% of the
                                // pointer's shift from the down point. For a steady shift this
                                // settles at 0.12 / (1 - 0.75) = 0.48 of it: a 50 px drag ends
                                // near 24 px.
                                val newOffset = magnetPosState.value * damping + force
                                val distance = newOffset.getDistance()
                                
                                if (distance > magnetMaxRadius) {
                                    // Rescaling keeps the direction and pins the length to exactly
                                    // magnetMaxRadius, in pixels rather than dp.
                                    magnetPosState.value = newOffset * (magnetMaxRadius / distance)
                                } else {
                                    magnetPosState.value = newOffset
                                }
                            } else {
                                // Drifting back to 0 if not magnetized yet
                                magnetPosState.value = currentOffset * 0.9f
                            }
                            // Exponential smoothing of the pointer position, 60% old and 40% new.
                            // From zero, a pointer held at x = 100 gives 40, then 64, then 78.4.
                            currentOffset = currentOffset * 0.6f + change.position * 0.4f
                            // Consuming the moves keeps parent scroll or drag handlers from also
                            // acting on them.
                            change.consume()
                        } else {
                            break
                        }
                    }

                    // Elastic Spring Back
                    isPressedState.value = false
                    magnetActiveState.value = false
                    // The decay runs in the composition scope, so it can outlive the gesture and
                    // overlap the next one. 0.8^20 ≈ 0.0115, so about 1% remains after roughly 320
                    // ms before the snap to zero.
                    scope.launch {
                        // Animate the magnet offset back to zero
                        repeat(20) {
                            magnetPosState.value *= 0.8f
                            kotlinx.coroutines.delay(16)
                        }
                        magnetPosState.value = Offset.Zero
                    }

                    // This runs after every gesture that reaches here, whether it was a drag or an
                    // early exit through the break above.
                    onClick()
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // Silver Pay Visual
        val buttonPaddingH = ((baseHPad * textScale).dp)
        val buttonPaddingV = ((baseVPad * textScale).dp)
        val textFontSize = (baseFontSize * textScale).sp
        
        // Reading the states inside the graphicsLayer block means squish and magnet changes only
        // update the layer, without recomposing.
        Box(
            modifier = Modifier
                .graphicsLayer {
                    // Apply Squish transformation: 
                    // Vertical shrink by 15% when pressed
                    // Horizontal stretch by 5%
                    val squishValue = squish.value
                    scaleX = 1f + (0.05f * squishValue)
                    // At full squish the scale is 1.05 × 0.85. The 0.45 damping ratio overshoots
                    // past 0, so scaleY briefly goes above 1 on release.
                    scaleY = 1f - (0.15f * squishValue)
                    
                    // Apply Magnet offset
                    val magnetPos = magnetPosState.value
                    translationX = magnetPos.x
                    translationY = magnetPos.y
                }
                .clip(corner)
                .border(1.dp, borderColor.copy(alpha = 0.8f), corner)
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
                }
                .padding(horizontal = buttonPaddingH, vertical = buttonPaddingV)
            ,
            contentAlignment = Alignment.Center
        ) {
            AutoFitEngravedText(
                text = text,
                maxFontSize = textFontSize,
                engrave = engraveColor,
                light = lightColor,
                bold = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
