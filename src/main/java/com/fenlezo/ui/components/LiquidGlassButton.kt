package com.fenlezo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LiquidGlassButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(50),
    textColor: Color = Color(0xFF00FF00),
    disabled: Boolean = false,
    fontSize: Int = 14,
    icon: ImageVector? = null,
    iconResId: Int? = null,
    contentDescription: String? = null,
    ovalsAlpha: Float = 1f,
    enableMagnetic: Boolean = true,
    backgroundColor: Color = Color.Transparent,
    tapAfterReleaseDelayMs: Long = 30L,
    showOutline: Boolean = true,
    focusRingColor: Color? = null
) {
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    val fixedDensity = Density(density.density, 1f) // ignore the system font scale inside the button

    val scope = rememberCoroutineScope()
    var isPressed by remember { mutableStateOf(false) }
    var magnetActive by remember { mutableStateOf(false) }
    var magnetPos by remember { mutableStateOf(Offset.Zero) }
    var tapPoint by remember { mutableStateOf(Offset.Zero) }

    val squish = remember { Animatable(0f) }
    // Lightning phase from 0 to 1, looped every 1400ms while pressed or magnetised.
    val confetti = remember { Animatable(0f) }

    // Both are compared with pixel distances, so their on-screen reach varies with density.
    val magnetMaxRadius = 40f
    val magnetMoveThreshold = 10f

    LaunchedEffect(isPressed) {
        if (isPressed) {
            squish.animateTo(1f, tween(50))
        } else {
            // A damping ratio of 0.45 is underdamped, so squish swings below 0 before settling.
            squish.animateTo(
                0f,
                spring(0.45f, 280f)
            )
        }
    }

    LaunchedEffect(isPressed, magnetActive) {
        // Any key change restarts the loop from phase 0. infiniteRepeatable never returns, so this
        // suspends until the next change cancels it; with neither flag set, confetti stays at 0.
        confetti.snapTo(0f)
        if (isPressed || magnetActive) {
            confetti.animateTo(
                1f,
                infiniteRepeatable(tween(1400, easing = LinearEasing))
            )
        }
    }

    // Everything inside, fontSize.sp included, is laid out at font scale 1.
    CompositionLocalProvider(LocalDensity provides fixedDensity) {
        Box(
            modifier = modifier.pointerInput(disabled, enableMagnetic) {
                handleMagnetPointer(
                    disabled = disabled,
                    haptic = haptic,
                    enableMagnetic = enableMagnetic,
                    magnetMoveThreshold = magnetMoveThreshold,
                    magnetMaxRadius = magnetMaxRadius,
                    scope = scope,
                    tapPoint = { tapPoint },
                    setTapPoint = { tapPoint = it },
                    setIsPressed = { isPressed = it },
                    setMagnetActive = { magnetActive = it },
                    setMagnetPos = { magnetPos = it },
                    tapAfterReleaseDelayMs = tapAfterReleaseDelayMs,
                    onClick = onClick
                )
            },
            contentAlignment = Alignment.Center
        ) {
            // PILL
            Box(
                modifier = Modifier
                    .scale(0.8f)
                    .graphicsLayer {
                        // On top of the fixed 0.8 scale, full squish makes the pill 1.05 wide and
                        // 0.85 tall; the release spring overshoots below 0, briefly making it
                        // taller than wide.
                        val s = squish.value
                        scaleX = 1f + 0.05f * s
                        scaleY = 1f - 0.15f * s
                        translationX = magnetPos.x
                        translationY = magnetPos.y
                        // Disabled labels also get alpha 0.4, so their text ends at 0.35 × 0.4 =
                        // 0.14.
                        alpha = if (disabled) 0.35f else 1f
                    }
                    .clip(shape)
                    .drawBehind {
                        if (backgroundColor != Color.Transparent) {
                            drawRect(backgroundColor)
                        }
                        drawGlassOvals(ovalsAlpha)
                        focusRingColor?.let { ringColor ->
                            val strokeWidthPx = 3.dp.toPx()
                            // The stroke is centred on its path, so insetting by half its width
                            // keeps it inside the clip. A radius of half the inset height rounds
                            // the ends fully whatever shape is passed: at density 2 and height
                            // 48px, stroke 6, inset 3, radius 21.
                            val insetPx = strokeWidthPx / 2f
                            val radiusPx = (size.height - strokeWidthPx) / 2f
                            drawRoundRect(
                                color = ringColor,
                                topLeft = Offset(insetPx, insetPx),
                                size = Size(size.width - strokeWidthPx, size.height - strokeWidthPx),
                                cornerRadius = CornerRadius(radiusPx, radiusPx),
                                style = Stroke(width = strokeWidthPx)
                            )
                        }
                    },
                contentAlignment = Alignment.TopStart
            ) {
                Row(
                    modifier = Modifier
                        .heightIn(min = 24.dp)
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    icon?.let {
                        val itemTextColor = if (disabled) textColor.copy(alpha = 0.4f) else textColor
                        Icon(
                            imageVector = it,
                            contentDescription = contentDescription,
                            modifier = Modifier.size(18.dp),
                            tint = itemTextColor,
                        )

                        // The gap appears only when a label follows; icon and iconResId may both
                        // be shown.
                        if (text.isNotEmpty()) {
                            Spacer(Modifier.width(6.dp))
                        }
                    }

                    // Color.Unspecified keeps the drawable's own colours, so only the layer alpha
                    // dims this icon when disabled.
                    iconResId?.let {
                        Icon(
                            painter = painterResource(id = it),
                            contentDescription = contentDescription,
                            modifier = Modifier.size(24.dp),
                            tint = Color.Unspecified
                        )

                        if (text.isNotEmpty()) {
                            Spacer(Modifier.width(6.dp))
                        }
                    }

                    if (text.isNotEmpty()) {
                        // This passes AutoSizeText the width left after icons and padding.
                        BoxWithConstraints {
                            LiquidGlassButtonLabel(
                                maxWidth = maxWidth,
                                fontSize = fontSize.sp,
                                text = text,
                                disabled = disabled,
                                textColor = textColor
                            )
                        }
                    }
                }


                // Added after the Row, so the outline draws over the content.
                if (showOutline) {
                    Box(
                        Modifier.matchParentSize().drawBehind {
                            drawPillOutline()
                        }
                    )
                }
            }

            // LIGHTNING
            if (isPressed || magnetActive) {
                // This sits in the outer Box, so the lightning is not clipped to shape or scaled
                // and moved with the pill, and tapPoint shares its coordinates with pointer input.
                Box(
                    Modifier
                        .matchParentSize()
                        .drawBehind {
                            drawLightningConfetti(tapPoint, confetti.value)
                        }
                )
            }
        }
    }
}

/**
 * Receives a button-local point and returns whether it lies on the glass pill or circle.
 */
private fun isTouchInsideGlassBounds(position: Offset, size: Size): Boolean {
    val halfW = size.width / 2f
    val halfH = size.height / 2f

    // Ends are treated as semicircles whatever shape is passed. For 200×50, x in 25..175 accepts
    // any y in 0..50; elsewhere the point must lie within 25 of (25,25) or (175,25).
    return if (size.width >= size.height) {
        // PILL BUTTON
        when {
            position.x in halfH..(size.width - halfH) -> position.y in 0f..size.height

            position.x < halfH ->
                Offset(halfH, halfH).let {
                    (position - it).getDistance() <= halfH
                }

            else ->
                Offset(size.width - halfH, halfH).let {
                    (position - it).getDistance() <= halfH
                }
        }
    } else {
        // CIRCLE BUTTON
        val radius = minOf(halfW, halfH)
        // Taller-than-wide sizes are tested as a circle of radius halfW about the centre.
        Offset(halfW, halfH)
            .let {
                (position - it)
                    .getDistance()
            } <= radius
    }
}

/**
 * Tracks one pointer over the button: a press on the glass, magnetic attraction around it,
 * and the delayed click after a release on the glass.
 */
private suspend fun PointerInputScope.handleMagnetPointer(
    disabled: Boolean,
    haptic: HapticFeedback,
    enableMagnetic: Boolean,
    magnetMoveThreshold: Float,
    magnetMaxRadius: Float,
    scope: CoroutineScope,
    tapPoint: () -> Offset,
    setTapPoint: (Offset) -> Unit,
    setIsPressed: (Boolean) -> Unit,
    setMagnetActive: (Boolean) -> Unit,
    setMagnetPos: (Offset) -> Unit,
    tapAfterReleaseDelayMs: Long,
    onClick: () -> Unit
) {
    awaitPointerEventScope {
        var magneticMaxProgress = 0f
        var activePointerId: PointerId? = null

        while (true) {
            val event = awaitPointerEvent()
            // Only one pointer is followed: the tracked one, or the first change in the event when
            // none is tracked. Events carrying only other pointers are skipped.
            val change = event.changes.firstOrNull { pointer ->
                activePointerId?.let { it == pointer.id } ?: true
            } ?: continue

            // A pointer already held when tracking is free is adopted without a down, so it gets
            // no haptic and tapPoint keeps its old value.
            if (activePointerId == null && (change.changedToDown() || change.pressed)) {
                activePointerId = change.id
            }

            val position = change.position
            // This is the outer Box's unscaled size; the drawn pill is 0.8 of it and shifted by
            // magnetPos, so the glass test follows neither.
            val glassSize = size.toSize()

            if (change.changedToDown() && !disabled) {
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)

                magneticMaxProgress = 0f

                setTapPoint(position)
                setIsPressed(true)
                // A down outside the glass also starts the magnet.
                setMagnetActive(enableMagnetic && !isTouchInsideGlassBounds(position, glassSize))
                setMagnetPos(Offset.Zero)
            }

            if (activePointerId == change.id && change.pressed && !disabled) {
                val center = Offset(size.width / 2f, size.height / 2f)
                val diff = position - center
                val dist = diff.getDistance()
                val insideGlass = isTouchInsideGlassBounds(position, glassSize)
                // Range is the down point's distance from centre, at least magnetMaxRadius;
                // Offset.Zero counts as no tap point. Progress is 0 at that distance and grows
                // toward the centre, e.g. a down 60px out gives range 60.
                val range = when (val currentTapPoint = tapPoint()) {
                    Offset.Zero -> magnetMaxRadius
                    else -> (currentTapPoint - center).getDistance().coerceAtLeast(magnetMaxRadius)
                }

                when {
                    insideGlass -> {
                        setIsPressed(true)
                        setMagnetActive(false)
                        magneticMaxProgress = 0f
                        setMagnetPos(Offset.Zero)
                    }

                    dist < magnetMoveThreshold && magneticMaxProgress == 0f -> {
                        setIsPressed(true)
                        setMagnetActive(false)
                        magneticMaxProgress = 0f
                        setMagnetPos(Offset.Zero)
                    }

                    // Once any attraction has been reached, the pull stays on at any distance
                    // until the finger returns to the glass or lifts. magneticMaxProgress only
                    // ratchets up, so backing away keeps the peak strength while the offset still
                    // follows diff.
                    enableMagnetic && (dist < range || magneticMaxProgress > 0f) -> {
                        setIsPressed(false)
                        setMagnetActive(true)

                        val progress = (1f - dist / range).coerceIn(0f, 1f)
                        if (progress >= magneticMaxProgress) magneticMaxProgress = progress

                        // smoothstep easing of the strongest attraction reached so far
                        val eased = magneticMaxProgress * magneticMaxProgress * (3f - 2f * magneticMaxProgress)
                        // Example: range 60 and dist 30 give progress 0.5, smoothstep 0.5 and
                        // strength 0.4, so a finger 30px right of centre moves the pill 12px
                        // right.
                        val strength = eased * 0.8f
                        setMagnetPos(diff * strength)
                    }

                    else -> {
                        setIsPressed(false)
                        setMagnetActive(false)
                        magneticMaxProgress = 0f
                        setMagnetPos(Offset.Zero)
                    }
                }
            }

            // changedToUpIgnoreConsumed also matches a release another handler consumed, so such a
            // release can still click.
            if (activePointerId == change.id && (change.changedToUp() || change.changedToUpIgnoreConsumed())) {
                // A release outside the glass, such as after a magnetic drag, never clicks.
                // onClick runs in the composition scope, so it outlives a restart of this block
                // and runs after the reset below has cleared the press.
                if (!disabled && isTouchInsideGlassBounds(position, glassSize)) {
                    scope.launch {
                        delay(tapAfterReleaseDelayMs)
                        onClick()
                    }
                }

                activePointerId = null
                magneticMaxProgress = 0f
                setIsPressed(false)
                setMagnetActive(false)
                setMagnetPos(Offset.Zero)
            }

            // A move consumed elsewhere, for example by a scrolling parent, drops the pointer
            // without a click.
            if (activePointerId == change.id && change.isConsumed) {
                setIsPressed(false)
                setMagnetActive(false)
                setMagnetPos(Offset.Zero)
                activePointerId = null
                magneticMaxProgress = 0f
            }
        }
    }
}

@Composable
private fun LiquidGlassButtonLabel(
    maxWidth: Dp,
    fontSize: TextUnit,
    text: String,
    disabled: Boolean,
    textColor: Color
) {
    AutoSizeText(
        text = text,
        maxWidth = maxWidth,
        maxFontSize = fontSize,
        fontWeight = FontWeight.Bold,
        color = if (disabled) textColor.copy(alpha = 0.4f) else textColor,
        textAlign = TextAlign.Center
    )
}
