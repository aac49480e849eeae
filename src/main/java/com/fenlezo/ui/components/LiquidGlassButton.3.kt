package com.fenlezo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp

import com.fenlezo.ui.theme.ThemeFontColor

import kotlinx.coroutines.launch

@Composable
fun LiquidGlassCloseButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()

    var isPressed by remember { mutableStateOf(false) }
    var magnetActive by remember { mutableStateOf(false) }
    var magnetPos by remember { mutableStateOf(Offset.Zero) }
    var tapPoint by remember { mutableStateOf(Offset.Zero) }
    val squish = remember { Animatable(0f) }
    val confetti = remember { Animatable(0f) }

    val magnetMaxRadius = 30f
    val magnetMoveThreshold = 10f

    LaunchedEffect(isPressed) {
        if (isPressed) {
            squish.animateTo(1f, animationSpec = tween(50))
        } else {
            // A damping ratio below 1 makes the release overshoot and wobble, in contrast to the
            // 50 ms press-in.
            squish.animateTo(
                0f,
                animationSpec = spring(
                    dampingRatio = 0.45f,
                    stiffness = 280f
                )
            )
        }
    }

    LaunchedEffect(isPressed, magnetActive) {
        if (isPressed || magnetActive) {
            // Restarting from 0 means each press or drag begins a new pulse. A change to either
            // key cancels the running animation.
            confetti.snapTo(0f)
            confetti.animateTo(1f, animationSpec = infiniteRepeatable(
                animation = tween(1400, easing = LinearEasing)
            ))
        } else {
            confetti.snapTo(0f)
        }
    }

    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .defaultMinSize(minWidth = 32.dp, minHeight = 32.dp)
            .sizeIn(maxWidth = 44.dp, maxHeight = 44.dp)
            .then(if (modifier == Modifier) Modifier.size(36.dp) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .drawBehind {
                if (focused) {
                    // The radius is inset by half the stroke width so the 3 dp focus ring stays
                    // inside the bounds.
                    val sw = 3.dp.toPx()
                    drawCircle(
                        color = ThemeFontColor.color,
                        radius = size.minDimension / 2f - sw / 2f,
                        style = Stroke(width = sw)
                    )
                }
            }
            .focusable()
            .onKeyEvent { ev ->
                if (ev.type == KeyEventType.KeyUp &&
                    (ev.key == Key.DirectionCenter || ev.key == Key.Enter || ev.key == Key.NumPadEnter)
                ) {
                    // Keys act on KeyUp only, and the event is consumed.
                    onClick()
                    true
                } else false
            }
            .pointerInput(Unit) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    tapPoint = down.position
                    isPressed = true
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    var up: PointerInputChange? = null
                    while (true) {
                        val event = awaitPointerEvent()
                        // If the first pointer drops out of the event, the loop ends with up still
                        // null, so no click fires.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) {
                            up = change
                            break
                        }
                        // Pull the button towards the finger, clamped to the magnet radius
                        val delta = change.position - down.position
                        val distance = delta.getDistance()
                        // Moves of 10 px or less never set the magnet. Once set, magnetPos keeps
                        // its last value until release, even if the finger comes back near the
                        // start.
                        if (distance > magnetMoveThreshold) {
                            magnetActive = true
                            // Scales the offset back onto the 30 px circle. A delta of (40, 30)
                            // has distance 50 and becomes (24, 18).
                            magnetPos = if (distance > magnetMaxRadius) {
                                delta * (magnetMaxRadius / distance)
                            } else {
                                delta
                            }
                        }
                    }
                    isPressed = false
                    magnetActive = false
                    magnetPos = Offset.Zero
                    // onClick runs only when the tracked pointer was lifted. It is launched after
                    // the press and magnet state are cleared.
                    if (up != null) {
                        scope.launch { onClick() }
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    val p = squish.value
                    translationX = magnetPos.x
                    translationY = magnetPos.y
                    // At full squish (p = 1) the button is 5% wider and 15% shorter.
                    scaleX = 1f + p * 0.05f
                    scaleY = 1f - p * 0.15f
                }
                .clip(CircleShape)
                .drawBehind {
                    // Pressing dims every layer of the glass to 82% of its normal alpha.
                    val alpha = if (isPressed) 0.82f else 1f
                    val r = size.minDimension / 2f

                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.32f * alpha),
                                Color.White.copy(alpha = 0.12f * alpha),
                                Color.Black.copy(alpha = 0.06f * alpha)
                            ),
                            radius = r
                        ),
                        radius = r
                    )

                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.5f * alpha),
                                Color.Transparent
                            ),
                            center = Offset(size.width * 0.3f, size.height * 0.25f),
                            radius = r * 0.6f
                        ),
                        radius = r * 0.6f,
                        center = Offset(size.width * 0.3f, size.height * 0.25f)
                    )

                    // Rim that is thicker at the top than at the bottom
                    val outerR = r
                    // These thicknesses are in pixels, not dp.
                    val topT = 8f
                    val botT = 5f
                    val midX = size.width / 2f
                    val midY = size.height / 2f
                    // The inner oval is 6.5 px smaller in radius and its centre sits 1.5 px lower,
                    // so the ring is 8 px thick at the top and 5 px at the bottom. For r = 18, the
                    // inner radius is 11.5.
                    val innerR = outerR - (topT + botT) / 2f
                    val innerMidY = midY + (topT - botT) / 2f
                    drawPath(
                        path = androidx.compose.ui.graphics.Path().apply {
                            // EvenOdd leaves the area where the two ovals overlap unfilled, so
                            // only the ring between them is painted.
                            fillType = androidx.compose.ui.graphics.PathFillType.EvenOdd
                            addOval(
                                androidx.compose.ui.geometry.Rect(
                                    midX - outerR, midY - outerR,
                                    midX + outerR, midY + outerR
                                )
                            )
                            addOval(
                                androidx.compose.ui.geometry.Rect(
                                    midX - innerR, innerMidY - innerR,
                                    midX + innerR, innerMidY + innerR
                                )
                            )
                        },
                        color = Color.White.copy(alpha = if (isPressed) 0.4f else 0.65f)
                    )
                },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Default.Close,
                contentDescription = "Закрыть",
                modifier = Modifier.size(18.dp),
                tint = Color(0xFFFF4757)
            )
        }

        if (isPressed || magnetActive) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .drawBehind {
                        // The pulse grows from the tap point to half the button's smaller side,
                        // fading from 0.4 alpha to 0.
                        val t = confetti.value
                        drawCircle(
                            color = Color.White.copy(alpha = 0.4f * (1f - t)),
                            radius = size.minDimension / 2f * t,
                            center = tapPoint
                        )
                    }
            )
        }
    }
}
