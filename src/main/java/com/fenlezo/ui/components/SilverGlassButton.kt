/*
 * Renders a pill-shaped silver button and turns each touch into a click, with a press squish, a
 * drag "magnet" pull and a looping overlay animation. The gesture loop in pointerInput writes to
 * shared state: isPressed, magnetActive, magnetOffset and touchPos. Two LaunchedEffects animate
 * squishAnim and confettiProgress from that state, and graphicsLayer and drawBehind read the
 * results while drawing. drawSilverTexture fills the button face and drawSilverOutline draws the
 * optional rings on top. The internal silverGlassButtonPointerInput extension sets up a gesture
 * handler object for each gesture instead of running an inline loop.
 */
package com.fenlezo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SilverGlassButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(50),
    textColor: Color = Color(0xFF2A2F36),
    disabled: Boolean = false,
    fontSize: Int = 14,
    icon: ImageVector? = null,
    iconResId: Int? = null,
    contentDescription: String? = null,
    enableMagnetic: Boolean = true,
    tapAfterReleaseDelayMs: Long = 30L,
    showOutline: Boolean = true,
    focusRingColor: Color? = null
) {
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    // Keep the button's text size independent of the system font scale
    val conformedDensity = Density(density = density.density, fontScale = 1.0f)
    val scope = rememberCoroutineScope()

    // isPressed drives the squish and the overlay, and magnetActive marks a drag that has passed
    // the move threshold. magnetOffset is the translation applied to the face, and touchPos is the
    // down position where the overlay is drawn.
    var isPressed by remember { mutableStateOf(false) }
    var magnetActive by remember { mutableStateOf(false) }
    var magnetOffset by remember { mutableStateOf(Offset.Zero) }
    var touchPos by remember { mutableStateOf(Offset.Zero) }

    val squishAnim = remember { Animatable(0f) }
    val confettiProgress = remember { Animatable(0f) }

    // Both values are compared with pointer positions, so they are in pixels, not dp.
    val magnetRadius = 40f
    val moveThreshold = 10f

    // A press squashes within 50 ms; a release springs back with damping 0.45, which makes it
    // overshoot and wobble before it settles at 0.
    LaunchedEffect(isPressed) {
        if (isPressed) {
            squishAnim.animateTo(1f, tween(50))
        } else {
            squishAnim.animateTo(
                0f,
                spring(dampingRatio = 0.45f, stiffness = 280f)
            )
        }
    }

    // Keyed on both flags, so a press turning into a drag (isPressed false, magnetActive true in
    // one event) restarts the loop from 0. The infinite animateTo only ends when a key changes and
    // this effect is cancelled.
    LaunchedEffect(isPressed, magnetActive) {
        if (isPressed || magnetActive) {
            confettiProgress.snapTo(0f)
            confettiProgress.animateTo(
                1f,
                infiniteRepeatable(tween(1400, easing = LinearEasing))
            )
        } else {
            confettiProgress.snapTo(0f)
        }
    }

    // The gesture block outlives recompositions, so it calls the latest onClick through this.
    val currentOnClick by rememberUpdatedState(onClick)
    CompositionLocalProvider(LocalDensity provides conformedDensity) {
        // scale(0.8f) draws everything at 80% through a graphics layer, so the space the button
        // takes in layout stays the same.
        Box(
            modifier = modifier
                .scale(0.8f)
                .pointerInput(disabled, enableMagnetic, tapAfterReleaseDelayMs) {
                    awaitEachGesture {
                        // requireUnconsumed = false accepts a down even if something else already
                        // consumed it. A disabled button still receives the down and then ignores
                        // the rest of that gesture.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        if (disabled) return@awaitEachGesture

                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        touchPos = down.position
                        isPressed = true

                        var lastPosition = down.position
                        var dragActive = false

                        // With the magnet on, the loop runs until no pointer is pressed. The else
                        // branch handles plain taps through waitForUpOrCancellation.
                        if (enableMagnetic) {
                            var event: PointerEvent
                            do {
                                event = awaitPointerEvent()
                                val pointer = event.changes.firstOrNull { it.id == down.id }
                                if (pointer != null) {
                                    val current = pointer.position
                                    val dx = current.x - lastPosition.x
                                    val dy = current.y - lastPosition.y
                                    // delta is measured from the previous event, not from the down
                                    // point, so only one jump larger than 10 px between two events
                                    // starts a drag.
                                    val delta = sqrt(dx * dx + dy * dy)

                                    // Starting a drag cancels the pressed look and switches to
                                    // magnet mode exactly once per gesture.
                                    if (delta > moveThreshold && !dragActive) {
                                        dragActive = true
                                        isPressed = false
                                        magnetActive = true
                                    }

                                    if (dragActive) {
                                        val diffX = current.x - down.position.x
                                        val diffY = current.y - down.position.y
                                        val dist = sqrt(diffX * diffX + diffY * diffY)
                                        // The face follows the finger at half the distance inside
                                        // the 40 px radius. A drag of (20, 0) gives dist 20 and an
                                        // offset of (10, 0). A drag of (50, 0) snaps the offset
                                        // back to zero, and so does any dist of 2 px or less.
                                        if (dist < magnetRadius && dist > 2f) {
                                            magnetOffset = Offset(
                                                diffX * 0.5f,
                                                diffY * 0.5f
                                            )
                                            // The change is consumed only while it is pulling the
                                            // face, so outside the radius other handlers can still
                                            // see the movement.
                                            pointer.consume()
                                        } else {
                                            magnetOffset = Offset.Zero
                                        }
                                    }

                                    // currentEvent is the latest event the scope received; the
                                    // loop ends once every change in it reports released.
                                    if (currentEvent.changes.none { it.pressed }) {
                                        break
                                    }
                                    lastPosition = current
                                }
                            } while (true)
                        } else if (waitForUpOrCancellation() == null) {
                            // A cancelled press, e.g. one a parent scroll took over, does not click.
                            isPressed = false
                            return@awaitEachGesture
                        }

                        // onClick fires on release in both branches, even after a drag outside the
                        // radius; a drag waits 200 ms so the content can settle before the click
                        // runs.
                        if (dragActive) {
                            // A drag clicks 200 ms after release, while the face springs back to
                            // its rest position right away.
                            magnetActive = false
                            magnetOffset = Offset.Zero
                            scope.launch {
                                delay(200)
                                currentOnClick()
                            }
                        } else {
                            // On a tap, isPressed stays true through tapAfterReleaseDelayMs (30 ms
                            // by default), so the squish is visible before it is released. A value
                            // of 0 or less skips the wait.
                            scope.launch {
                                if (tapAfterReleaseDelayMs > 0) {
                                    delay(tapAfterReleaseDelayMs)
                                }
                                isPressed = false
                                magnetOffset = Offset.Zero
                                currentOnClick()
                            }
                        }
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .graphicsLayer {
                        // At full squish (s = 1) the face scales to 1.05 wide and 0.85 tall. The
                        // values are read inside the layer block, so animation frames redraw the
                        // face without recomposing.
                        val s = squishAnim.value
                        val stretchX = 1f + s * 0.05f
                        val squashY = 1f - s * 0.15f
                        translationX = magnetOffset.x
                        translationY = magnetOffset.y
                        scaleX = stretchX
                        scaleY = squashY
                        alpha = if (disabled) 0.35f else 1f
                    }
                    .clip(shape)
                    .drawBehind {
                        // The texture is drawn after clip(shape), so the gradients take the
                        // button's shape.
                        drawSilverTexture(this)
                        focusRingColor?.let { ringColor ->
                            val strokeW = 3.dp.toPx()
                            // The stroke is inset by half its width so it lies fully inside the
                            // clip. Its corner radius is half the height, so the ring is a pill
                            // whatever shape is passed in.
                            drawRoundRect(
                                color = ringColor,
                                topLeft = Offset(strokeW / 2f, strokeW / 2f),
                                size = Size(size.width - strokeW, size.height - strokeW),
                                cornerRadius = CornerRadius(
                                    (size.height - strokeW) / 2f,
                                    (size.height - strokeW) / 2f
                                ),
                                style = Stroke(width = strokeW)
                            )
                        }
                    },
                contentAlignment = Alignment.TopStart
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // An icon and an iconResId can both be shown; each one adds a 6 dp gap only
                    // when there is text after it.
                    if (icon != null) {
                        Icon(
                            imageVector = icon,
                            contentDescription = contentDescription,
                            modifier = Modifier.size(18.dp),
                            tint = if (disabled) textColor.copy(alpha = 0.4f) else textColor
                        )
                        if (text.isNotEmpty()) Spacer(modifier = Modifier.width(6.dp))
                    }

                    if (iconResId != null) {
                        // Color.Unspecified leaves the resource's own colours untinted, and the
                        // disabled state does not dim it.
                        Icon(
                            painter = painterResource(id = iconResId),
                            contentDescription = contentDescription,
                            modifier = Modifier.size(24.dp),
                            tint = Color.Unspecified
                        )
                        if (text.isNotEmpty()) Spacer(modifier = Modifier.width(6.dp))
                    }

                    if (text.isNotEmpty()) {
                        Box(contentAlignment = Alignment.Center) {
                            // The white copy is drawn first, 1 dp lower, so it shows as a light
                            // edge under the coloured text placed on top of it.
                            Text(
                                text = text,
                                color = Color.White.copy(alpha = if (disabled) 0.4f else 0.9f),
                                fontSize = fontSize.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 0.06.sp,
                                modifier = Modifier.offset(y = 1.dp),
                                softWrap = false,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            Text(
                                text = text,
                                color = if (disabled) textColor.copy(alpha = 0.4f) else textColor,
                                fontSize = fontSize.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 0.06.sp,
                                softWrap = false,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                }

                if (showOutline) {
                    // matchParentSize sizes this layer to the face without changing the face's
                    // measured size, so the outline covers the whole face.
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .drawBehind {
                                drawSilverOutline(this)
                            }
                    )
                }
            }

            // The overlay exists only while a press or drag is active; touchPos and the animating
            // progress are read at draw time, so each frame redraws it.
            if (isPressed || magnetActive) {
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .drawBehind {
                            drawLightningConfetti(touchPos, confettiProgress.value)
                        }
                )
            }
        }
    }
}

/**
 * Two layers: a diagonal five-stop silver gradient, then a vertical wash that lightens the top and
 * darkens the bottom.
 */
private fun drawSilverTexture(drawScope: DrawScope) {
    val width = drawScope.size.width
    val height = drawScope.size.height

    val silverColors = listOf(
        Color(0xFF7C828C),
        Color(0xFFD7DCE3),
        Color(0xFFF6F8FA),
        Color(0xFFAEB4BD),
        Color(0xFF868C96)
    )

    drawScope.drawRect(
        brush = Brush.linearGradient(
            colors = silverColors,
            start = Offset(0f, 0f),
            end = Offset(width, height)
        )
    )

    drawScope.drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(
                Color(0x55FFFFFF),
                Color(0x00FFFFFF),
                Color(0x22000000)
            ),
            startY = 0f,
            endY = height
        )
    )
}

private fun drawSilverOutline(drawScope: DrawScope) {
    val width = drawScope.size.width
    val height = drawScope.size.height
    val topStroke = 3f
    val bottomStroke = 2f
    // The side stroke is the average of the top and bottom strokes: (3 + 2) / 2 = 2.5 px.
    val sideStroke = (topStroke + bottomStroke) / 2f

    // EvenOdd fills only the area between the outer and inner rounded rects, which leaves a ring.
    // For a height of 48, the inner rect spans y 3 to 46 with a corner radius of (48 − 5) / 2 =
    // 21.5, which is half its own height, so it stays a pill.
    val outlinePath = Path().apply {
        fillType = PathFillType.EvenOdd
        addRoundRect(RoundRect(0f, 0f, width, height, CornerRadius(height / 2f)))
        addRoundRect(
            RoundRect(
                sideStroke,
                topStroke,
                width - sideStroke,
                height - bottomStroke,
                CornerRadius((height - (topStroke + bottomStroke)) / 2f)
            )
        )
    }
    drawScope.drawPath(
        path = outlinePath,
        color = Color(0xFFE9EDF2).copy(alpha = 0.8f)
    )

    // Two darker rings are drawn at 4 px and 6 px insets, each with the same top, side and bottom
    // stroke widths as the outer ring.
    listOf(4f, 6f).forEach { inset ->
        val innerWidth = width - (inset * 2f)
        val innerHeight = height - (inset * 2f)
        // Rings that would have no size are skipped. For example, at a height of 10 the 6 px inset
        // gives innerHeight −2.
        if (innerWidth > 0f && innerHeight > 0f) {
            val blackPath = Path().apply {
                fillType = PathFillType.EvenOdd
                addRoundRect(RoundRect(inset, inset, width - inset, height - inset, CornerRadius(innerHeight / 2f)))
                addRoundRect(
                    RoundRect(
                        inset + sideStroke,
                        inset + topStroke,
                        width - inset - sideStroke,
                        height - inset - bottomStroke,
                        CornerRadius((innerHeight - (topStroke + bottomStroke)) / 2f)
                    )
                )
            }
            drawScope.drawPath(path = blackPath, color = Color(0xFF000000).copy(alpha = 0.55f))
        }
    }
}

/**
 * `silverGlassButtonPointerInput(...)` dispatches each gesture to [SilverGlassTapGesture] unless disabled.
 */
internal suspend fun PointerInputScope.silverGlassButtonPointerInput(
    disabled: Boolean,
    haptic: HapticFeedback,
    enableMagnetic: Boolean,
    magnetMoveThreshold: Float,
    magnetMaxRadius: Float,
    scope: CoroutineScope,
    tapPoint: MutableState<Offset>,
    isPressed: MutableState<Boolean>,
    magnetActive: MutableState<Boolean>,
    magnetPos: MutableState<Offset>,
    tapAfterReleaseDelayMs: Long,
    onClick: () -> Unit,
) {
    // While disabled, no gesture loop starts at all, so pointer events are never read here.
    if (disabled) return
    awaitEachGesture {
        // A new SilverGlassTapGesture is built for every gesture and awaitGesture runs with it as
        // receiver; the MutableState holders passed in are what carry state across gestures and
        // back to the caller.
        with(SilverGlassTapGesture(
            haptic = haptic,
            enableMagnetic = enableMagnetic,
            magnetMoveThreshold = magnetMoveThreshold,
            magnetMaxRadius = magnetMaxRadius,
            coroutineScope = scope,
            tapPoint = tapPoint,
            isPressed = isPressed,
            magnetActive = magnetActive,
            magnetPos = magnetPos,
            tapAfterReleaseDelayMs = tapAfterReleaseDelayMs,
            disabled = disabled,
            onClick = onClick,
        )) { awaitGesture() }
    }
}
