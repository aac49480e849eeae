package com.fenlezo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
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
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * A tap point of exactly Offset.Zero is treated as unset, so a press at the top-left corner bursts
 * from the centre instead.
 */
private fun DrawScope.drawConfetti(tapPoint: Offset, progress: Float) {
    val center = if (tapPoint != Offset.Zero) tapPoint else Offset(size.width / 2f, size.height / 2f)
    // Particles travel to 60% of the larger side, so a 300 by 200 px box gives a 180 px reach that
    // can pass the edges.
    val maxRadius = (size.width.coerceAtLeast(size.height)) * 0.6f
    for (i in 0 until 20) {
        val angle = i * 18f
        val rad = kotlin.math.cos(angle.toDouble()).toFloat()
        val sp   = kotlin.math.sin(angle.toDouble()).toFloat()
        val dist = progress * maxRadius
        val px = center.x + rad * dist; val py = center.y + sp * dist
        // Alpha runs from 0.85 at the start of each loop down to 0 at its end, so particles fade
        // as they spread.
        val a = (1f - progress) * 0.85f
        // Keeps particles that have flown past the edge from drawing outside the box.
        clipRect(0f, 0f, size.width, size.height) {
            drawCircle(Color.White.copy(alpha = a), 5.dp.toPx(), Offset(px, py))
            drawCircle(Color(0xFF00FF00).copy(alpha = a),    3.5f.dp.toPx(), Offset(px, py))
        }
    }
}

@Composable
fun LiquidGlassCircleButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isConnecting: Boolean = false
) {
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val isPressed = remember { mutableStateOf(false) }
    val magnetActive = remember { mutableStateOf(false) }
    val magnetPos = remember { mutableStateOf(Offset.Zero) }
    val tapPoint = remember { mutableStateOf(Offset.Zero) } // Point where user tapped
    val squish = remember { Animatable(0f) }
    val confetti = remember { Animatable(0f) }

    val magnetMaxRadius = 40f
    val magnetMoveThreshold = 10f

    // The squish goes in over 50 ms but comes out on an underdamped spring, so release bounces.
    LaunchedEffect(isPressed.value) {
        if (isPressed.value) squish.animateTo(1f, tween(50))
        else squish.animateTo(0f, spring(dampingRatio = 0.45f, stiffness = 280f))
    }

    // A change in either key cancels the running infinite loop, and the snap restarts the burst
    // from the tap point.
    LaunchedEffect(isPressed.value, magnetActive.value) {
        if (isPressed.value || magnetActive.value) {
            confetti.snapTo(0f)
            confetti.animateTo(1f, infiniteRepeatable(tween(1400, easing = LinearEasing)))
        } else {
            confetti.snapTo(0f)
        }
    }

    Box(
        modifier = modifier
            .defaultMinSize(minWidth = 96.dp, minHeight = 96.dp)
            .sizeIn(maxWidth = 128.dp, maxHeight = 128.dp)
            .then(if (modifier == Modifier) Modifier.size(112.dp) else Modifier)
            .focusable(enabled = enabled && !isConnecting)
            .onKeyEvent { keyEvent ->
                if (keyEvent.type == KeyEventType.KeyUp &&
                    (keyEvent.key == Key.DirectionCenter || keyEvent.key == Key.Enter || keyEvent.key == Key.NumPadEnter)
                ) {
                    // The key-up is reported as handled even while disabled or connecting, so it
                    // never reaches parents.
                    if (enabled && !isConnecting) onClick()
                    true
                } else false
            }
            .pointerInput(enabled, isConnecting) {
                // The keys restart this block when the state changes, so a disabled or connecting
                // button attaches no gesture handling.
                if (!enabled || isConnecting) return@pointerInput
                awaitEachGesture {
                    // Takes the down even if something else already consumed it.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val startPoint = down.position
                    tapPoint.value = startPoint // Save tap position for explosion center
                    isPressed.value = true

                    // A release before the long-press timeout is a plain tap
                    var timedOut = true
                    // A null result means either timeout or cancellation, so the flag tells them
                    // apart. A cancelled press never clicks.
                    val up = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                        waitForUpOrCancellation().also { timedOut = false }
                    }
                    if (!timedOut) {
                        isPressed.value = false
                        if (up != null && enabled && !isConnecting) onClick()
                        return@awaitEachGesture
                    }

                    // Long press: the button follows the finger within a limited radius
                    magnetActive.value = true
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    var didMagnetMove = false
                    // Runs until the tracked pointer lifts or leaves the event stream.
                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        val delta = change.position - startPoint
                        val dist = delta.getDistance()
                        // Movement past 10 px marks a drag, and a drag never clicks on release.
                        // The values are pixels, not dp.
                        if (dist > magnetMoveThreshold) didMagnetMove = true
                        magnetPos.value = if (dist > magnetMaxRadius) {
                            // Offsets beyond 40 px are scaled back onto the circle, so (60, 80) at
                            // distance 100 becomes (24, 32).
                            delta / dist * magnetMaxRadius
                        } else delta
                        change.consume()
                    }
                    isPressed.value = false
                    magnetActive.value = false

                    // Spring the button back to its resting place
                    val from = magnetPos.value
                    // Launched outside the gesture scope so the next gesture is not blocked while
                    // the offset springs back to zero.
                    scope.launch {
                        animate(1f, 0f) { value, _ -> magnetPos.value = from * value }
                    }
                    // A long press that stayed within 10 px still counts as a click.
                    if (!didMagnetMove && enabled && !isConnecting) onClick()
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    val t = squish.value
                    translationX = magnetPos.value.x
                    translationY = magnetPos.value.y
                    // At full squish the button is 5% wider and 15% shorter.
                    scaleX = 1f + t * 0.05f
                    scaleY = 1f - t * 0.15f
                }
                .clip(CircleShape)
                .drawBehind {
                    // Reading isPressed here redraws the layer on every press change.
                    val dimAlpha = if (isPressed.value) 0.82f else 1f

                    val r = size.minDimension / 2f
                    // Fill
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.32f * dimAlpha),
                                Color.White.copy(alpha = 0.12f * dimAlpha),
                                Color.Black.copy(alpha = 0.08f * dimAlpha)
                            ),
                            radius = r
                        ),
                        radius = r
                    )
                    // Specular
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.55f * dimAlpha),
                                Color.Transparent
                            ),
                            center = Offset(size.width * 0.3f, size.height * 0.25f),
                            radius = r * 0.65f
                        ),
                        radius = r * 0.65f,
                        center = Offset(size.width * 0.3f, size.height * 0.25f)
                    )
                    // Rim highlight
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.18f * dimAlpha),
                                Color.Transparent
                            ),
                            center = Offset(size.width * 0.7f, size.height * 0.78f),
                            radius = r * 0.35f
                        ),
                        radius = r * 0.35f,
                        center = Offset(size.width * 0.7f, size.height * 0.78f)
                    )
                    // Precision Border (Ring): thicker at the top than at the bottom
                    val topThickness = 8f
                    val bottomThickness = 5f
                    // Each diameter gives up the sum of both thicknesses, so the inner radius is r
                    // minus 6.5.
                    val innerRadius = r - (topThickness + bottomThickness) / 2f
                    // Moving the inner oval down 1.5 px leaves 8 px of ring at the top (r - 6.5 -
                    // 1.5) and 5 px at the bottom (r - 6.5 + 1.5).
                    val strokeCenterOffset = (topThickness - bottomThickness) / 2f // Shift center to align inner/outer bottoms
                    
                    val path = Path().apply {
                        // Even-odd fill paints only the band between the two ovals.
                        fillType = PathFillType.EvenOdd
                        // Outer Circle
                        addOval(Rect(
                            center.x - r, 
                            center.y - r, 
                            center.x + r, 
                            center.y + r
                        ))
                        // Inner Circle (Shifted center)
                        addOval(Rect(
                            center.x - innerRadius,
                            center.y + strokeCenterOffset - innerRadius,
                            center.x + innerRadius,
                            center.y + strokeCenterOffset + innerRadius
                        ))
                    }
                    drawPath(path, color = Color.White.copy(alpha = if (isPressed.value) 0.45f else 0.72f))
                },
            contentAlignment = Alignment.Center
        ) {
            if (isConnecting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = Color(0xFF00FF00),
                    strokeWidth = 2.5.dp
                )
            } else {
                Text(
                    text = text,
                    color = Color(0xFF00FF00),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 0.06.sp
                )
            }
        }

        if (isPressed.value || magnetActive.value) {
            // This box comes last, so it draws over the label. It is outside the graphics layer,
            // so the magnet offset and squish do not move it.
            Box(
                modifier = Modifier.matchParentSize().drawBehind {
                    drawConfetti(tapPoint.value, confetti.value)
                }
            )
        }
    }
}
