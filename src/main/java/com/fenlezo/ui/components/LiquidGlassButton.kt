/*
 * Builds a family of Compose controls with a glass look: a pill button, a round button, a close
 * button and two toggles. Each control keeps its press, magnet-offset and tap-point values in
 * remembered state, which its pointer handling writes and its drawing code reads, so a gesture
 * moves and squashes the drawn surface without relayout. LaunchedEffect blocks keyed on those
 * flags run a squish Animatable and a looping confetti Animatable, and most controls compose the
 * burst overlay only while a press or magnet is active. The pill button hands its pointer stream
 * to handleMagnetPointer, which tests hits with isTouchInsideGlassBounds. The drawing helpers at
 * the bottom paint the blurred ovals, the uneven rim and the lightning bolts that several controls
 * share.
 */
package com.fenlezo.ui.components

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.zIndex
import com.fenlezo.ui.theme.ThemeFontColor
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Lays out an optional vector icon, an optional resource icon and an auto-sized label in a row
 * inside a clipped pill scaled to 0.8, with the background, blurred ovals, focus ring and rim
 * drawn behind or over it. Pointer input on the outer box goes to handleMagnetPointer, which
 * writes isPressed, magnetActive, magnetPos and tapPoint through the lambdas passed below.
 * graphicsLayer then squashes and shifts the pill from those values. disabled dims the pill and
 * keeps presses, magnet and clicks off, and onClick fires tapAfterReleaseDelayMs after a release
 * on the glass.
 */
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
    // Handed to the gesture handler, which plays a haptic tick on every down that starts while the
    // button is enabled.
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    val fixedDensity = Density(density.density, 1f) // ignore the system font scale inside the button

    // Scope tied to this composition; the gesture handler launches the delayed click in it, so a
    // pending click is cancelled if the button leaves composition.
    val scope = rememberCoroutineScope()
    // After each handled event the handler leaves at most one of isPressed and magnetActive true:
    // a finger on the glass presses, a finger near it pulls.
    var isPressed by remember { mutableStateOf(false) }
    var magnetActive by remember { mutableStateOf(false) }
    // Pixel translation applied to the pill's graphicsLayer; Offset.Zero is the rest position.
    var magnetPos by remember { mutableStateOf(Offset.Zero) }
    // Button-local down position; the handler treats Offset.Zero as unset when it sizes the magnet
    // range, and the lightning burst starts from this point.
    var tapPoint by remember { mutableStateOf(Offset.Zero) }

    // squish runs from 0 (rest) to 1 (fully pressed) and drives the pill's scale; confetti loops
    // from 0 to 1 as the phase of the lightning burst.
    val squish = remember { Animatable(0f) }
    val confetti = remember { Animatable(0f) }

    // Both values are in pixels: magnetMaxRadius is the smallest magnet range, and
    // magnetMoveThreshold is the radius around the centre that still counts as a press before any
    // pull has begun.
    val magnetMaxRadius = 40f
    val magnetMoveThreshold = 10f

    // Keyed on isPressed, so each change cancels the running squish animation and starts a new one
    // toward the new target: a 50 ms tween in, then an underdamped spring (damping 0.45) that
    // overshoots and wobbles back to rest.
    LaunchedEffect(isPressed) {
        if (isPressed) {
            squish.animateTo(1f, tween(50))
        } else {
            squish.animateTo(
                0f,
                spring(0.45f, 280f)
            )
        }
    }

    // Restarts whenever either flag changes. The burst resets to phase 0 and, while a press or
    // magnet is active, loops forever at 1400 ms per cycle; otherwise it stays at 0, where
    // drawLightningConfetti draws nothing.
    LaunchedEffect(isPressed, magnetActive) {
        confetti.snapTo(0f)
        if (isPressed || magnetActive) {
            confetti.animateTo(
                1f,
                infiniteRepeatable(tween(1400, easing = LinearEasing))
            )
        }
    }

    // The gesture block outlives recompositions, so it calls the latest onClick through this.
    val currentOnClick by rememberUpdatedState(onClick)
    // Inside this provider fontScale is 1, so sp sizes keep the same pixel size whatever the
    // system font scale. This includes the label's measuring in AutoSizeText, which reads
    // LocalDensity here.
    CompositionLocalProvider(LocalDensity provides fixedDensity) {
        Box(
            modifier = modifier.pointerInput(disabled, enableMagnetic, tapAfterReleaseDelayMs) {
                // pointerInput restarts this handler when disabled, enableMagnetic or
                // tapAfterReleaseDelayMs change. The lambdas below read and write the remembered
                // state, so a restart keeps what the drawing code sees.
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
                    onClick = { currentOnClick() }
                )
            },
            contentAlignment = Alignment.Center
        ) {
            // PILL
            Box(
                modifier = Modifier
                    .scale(0.8f)
                    .graphicsLayer {
                        // s is the squish progress; at s = 1 the pill is 5% wider and 15% shorter
                        // (scaleX 1.05, scaleY 0.85), on top of the fixed 0.8 scale from the
                        // modifier before.
                        val s = squish.value
                        scaleX = 1f + 0.05f * s
                        scaleY = 1f - 0.15f * s
                        // Translation comes straight from magnetPos, so the pull moves only this
                        // layer; the outer box, where the pointer handler sits, does not move.
                        translationX = magnetPos.x
                        translationY = magnetPos.y
                        // This alpha dims everything in the pill, icons and label included, on top
                        // of their own 0.4 alpha when disabled.
                        alpha = if (disabled) 0.35f else 1f
                    }
                    .clip(shape)
                    .drawBehind {
                        // Transparent is skipped, so by default nothing is painted here; any other
                        // colour fills the clipped shape under the ovals.
                        if (backgroundColor != Color.Transparent) {
                            drawRect(backgroundColor)
                        }
                        // ovalsAlpha scales both highlights; drawGlassOvals skips them at 0 or
                        // less.
                        drawGlassOvals(this, ovalsAlpha)
                        // Drawn only when focusRingColor is given. The ring is inset by half the
                        // stroke so the full 3 dp width lands inside the clip, and its corner
                        // radius is half the inset height so the ends are fully round. At 2 px per
                        // dp the stroke is 6 px, and a 100 px tall pill gets a 94 px tall
                        // rectangle at (3, 3) with 47 px corners.
                        focusRingColor?.let { ringColor ->
                            val strokeWidthPx = 3.dp.toPx()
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
                // The row sets at least 24 dp of content height plus 20 dp side and 12 dp vertical
                // padding, and the pill box wraps it, so the row decides the pill's size.
                Row(
                    modifier = Modifier
                        .heightIn(min = 24.dp)
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // The vector icon takes the label colour, dimmed to 0.4 alpha when disabled,
                    // and is followed by a 6 dp gap only if a label follows. Both icon kinds can
                    // show at once, each with its own gap.
                    icon?.let {
                        val itemTextColor = if (disabled) textColor.copy(alpha = 0.4f) else textColor
                        Icon(
                            imageVector = it,
                            contentDescription = contentDescription,
                            modifier = Modifier.size(18.dp),
                            tint = itemTextColor,
                        )

                        if (text.isNotEmpty()) {
                            Spacer(Modifier.width(6.dp))
                        }
                    }

                    // The resource icon keeps its own colours through Color.Unspecified and is 24
                    // dp, larger than the 18 dp vector icon; only the pill's alpha dims it.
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

                    // BoxWithConstraints passes the width still free in the row to the label, so
                    // AutoSizeText can shrink the font to fit it.
                    if (text.isNotEmpty()) {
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


                // The rim box matches the pill and comes after the row, so it is drawn over the
                // content and clipped by shape like the rest.
                if (showOutline) {
                    Box(
                        Modifier.matchParentSize().drawBehind {
                            drawPillOutline(this)
                        }
                    )
                }
            }

            // LIGHTNING
            if (isPressed || magnetActive) {
                // The lightning overlay is composed only while pressed or magnetised. It matches
                // the outer box, not the pill, so the bolts are not cut to the pill's shape and
                // start from the raw tapPoint.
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
    // A wide or square button is treated as a stadium, a rectangle with half-circle caps of radius
    // halfH; a taller one is treated as a circle of radius halfW.
    val halfW = size.width / 2f
    val halfH = size.height / 2f

    return if (size.width >= size.height) {
        // PILL BUTTON
        when {
            // A point in the straight middle band counts if it lies between the top and bottom
            // edges, inclusive. For a 200 x 60 button halfH is 30, so for x from 30 to 170 only y
            // in 0..60 is checked.
            position.x in halfH..(size.width - halfH) -> position.y in 0f..size.height

            // Points left of the band are tested against the left cap's circle. In the same 200 x
            // 60 button, (10, 10) is 28.3 px from (30, 30) and counts, while (2, 2) is 39.6 px
            // away and misses the rounded corner.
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
        // For a button taller than wide the test is a circle around the centre; a 60 x 100 box
        // gives radius 30, so its top and bottom strips fail the test.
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
    // One loop reads every pointer event for as long as the handler lives. magneticMaxProgress and
    // activePointerId carry over between events: the progress is reset on each down, and both are
    // reset on release or on a consumed change.
    awaitPointerEventScope {
        var magneticMaxProgress = 0f
        var activePointerId: PointerId? = null

        while (true) {
            val event = awaitPointerEvent()
            // Once a pointer is tracked, only its change is used; with none tracked, the first
            // change of the event is taken. Events with no matching change, such as a second
            // finger moving, are skipped.
            val change = event.changes.firstOrNull { pointer ->
                activePointerId?.let { it == pointer.id } ?: true
            } ?: continue

            // A pointer is adopted on its down or on any event where it is still pressed, so
            // tracking also starts if the down itself was not seen.
            if (activePointerId == null && (change.changedToDown() || change.pressed)) {
                activePointerId = change.id
            }

            val position = change.position
            // Hit tests use this full box size in pixels, in the same coordinates as position.
            val glassSize = size.toSize()

            // A new down resets the magnet progress and records tapPoint, and magnetActive starts
            // true only for a down off the glass with the magnet enabled. The pressed block below
            // runs for the same event and settles the flags again.
            if (change.changedToDown() && !disabled) {
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)

                magneticMaxProgress = 0f

                setTapPoint(position)
                setIsPressed(true)
                setMagnetActive(enableMagnetic && !isTouchInsideGlassBounds(position, glassSize))
                setMagnetPos(Offset.Zero)
            }

            // Runs on every event while the tracked pointer is held, including the down itself,
            // and takes exactly one branch in the order below, so being on the glass always wins
            // over the magnet.
            if (activePointerId == change.id && change.pressed && !disabled) {
                val center = Offset(size.width / 2f, size.height / 2f)
                val diff = position - center
                val dist = diff.getDistance()
                val insideGlass = isTouchInsideGlassBounds(position, glassSize)
                // The magnet range is the distance from the down point to the centre, never less
                // than magnetMaxRadius, and a tapPoint still at Offset.Zero falls back to
                // magnetMaxRadius. With the centre at (100, 30), a down at (100, 130) gives a
                // range of 100; a down at (110, 30) gives 10, which is raised to 40.
                val range = when (val currentTapPoint = tapPoint()) {
                    Offset.Zero -> magnetMaxRadius
                    else -> (currentTapPoint - center).getDistance().coerceAtLeast(magnetMaxRadius)
                }

                when {
                    // On the glass the button is pressed, not pulled, and any built-up magnet
                    // progress is dropped, so leaving the glass again starts the pull from zero.
                    insideGlass -> {
                        setIsPressed(true)
                        setMagnetActive(false)
                        magneticMaxProgress = 0f
                        setMagnetPos(Offset.Zero)
                    }

                    // Within 10 px of the centre, and only before any pull has started, this also
                    // counts as a press. Once progress is above zero this branch is skipped, so a
                    // pull is not cut short near the centre.
                    dist < magnetMoveThreshold && magneticMaxProgress == 0f -> {
                        setIsPressed(true)
                        setMagnetActive(false)
                        magneticMaxProgress = 0f
                        setMagnetPos(Offset.Zero)
                    }

                    // The magnet holds while the finger is within range or once a pull has begun.
                    // After the first pull it stays on at any distance until the finger reaches
                    // the glass or the pointer ends.
                    enableMagnetic && (dist < range || magneticMaxProgress > 0f) -> {
                        setIsPressed(false)
                        setMagnetActive(true)

                        // progress is 1 at the centre and 0 at the range edge, and
                        // magneticMaxProgress keeps the highest value seen, so moving away later
                        // never weakens the pull while the offset still follows diff. With range
                        // 100 and dist 50, progress is 0.5, eased is 0.5 × 0.5 × (3 − 1) = 0.5 and
                        // strength is 0.4, so diff (50, 0) sets magnetPos to (20, 0).
                        val progress = (1f - dist / range).coerceIn(0f, 1f)
                        if (progress >= magneticMaxProgress) magneticMaxProgress = progress

                        // smoothstep easing of the strongest attraction reached so far
                        val eased = magneticMaxProgress * magneticMaxProgress * (3f - 2f * magneticMaxProgress)
                        // The 0.8 factor caps the pull at 80% of the finger's offset from the
                        // centre once eased progress reaches 1.
                        val strength = eased * 0.8f
                        setMagnetPos(diff * strength)
                    }

                    else -> {
                        // Out of range with no pull begun: nothing is pressed or pulled, and the
                        // pill rests.
                        setIsPressed(false)
                        setMagnetActive(false)
                        magneticMaxProgress = 0f
                        setMagnetPos(Offset.Zero)
                    }
                }
            }

            // changedToUpIgnoreConsumed also catches a release that another handler already
            // consumed, so the state always resets on lift. A click needs the release point on the
            // glass; a release after a pull outside it does not click.
            if (activePointerId == change.id && (change.changedToUp() || change.changedToUpIgnoreConsumed())) {
                if (!disabled && isTouchInsideGlassBounds(position, glassSize)) {
                    // The click runs in the composition scope after tapAfterReleaseDelayMs, so the
                    // reset below and the squish spring start before onClick runs, and this loop
                    // carries on without waiting.
                    scope.launch {
                        delay(tapAfterReleaseDelayMs)
                        onClick()
                    }
                }

                // activePointerId becomes null here, so the consumed check below no longer matches
                // this change and does not reset a second time.
                activePointerId = null
                magneticMaxProgress = 0f
                setIsPressed(false)
                setMagnetActive(false)
                setMagnetPos(Offset.Zero)
            }

            // This handler never consumes a change itself, so only another handler can trigger
            // this path. It drops the tracked pointer and resets all state without a click.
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

/**
 * Applies the disabled dimming (0.4 alpha) and bold, centred styling, then hands sizing to
 * AutoSizeText with fontSize as the upper bound.
 */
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

/**
 * Picks the first font size, stepping down from maxFontSize in 0.5 sp steps, at which the text
 * fits on one line within maxWidth. It renders the text with the same weight and letter spacing
 * used for measuring, so the measured and drawn widths agree.
 */
@Composable
private fun AutoSizeText(
    text: String,
    maxWidth: Dp,
    maxFontSize: TextUnit,
    fontWeight: FontWeight,
    color: Color,
    textAlign: TextAlign,
) {
    val measurer = rememberTextMeasurer()
    // maxWidth is converted with the composition's density, which is also the one
    // rememberTextMeasurer picks up, so both sides of the width comparison are in the same pixels.
    val availW = with(LocalDensity.current) { maxWidth.roundToPx() }
    val base = maxFontSize.value

    // Shrink the font in half-sp steps until the single-line label fits the available width.
    val chosen = run {
        var f = base
        // The loop stops at 7 sp without measuring it, so a label that never fits gets 7 sp and is
        // cut by TextOverflow.Clip. A maxFontSize of 7 sp or less is used as given, with no
        // measuring. From 14 sp, if 13 sp is the first size that fits, the loop measures 14, 13.5
        // and 13 and picks 13.
        while (f > 7f) {
            val layout = measurer.measure(
                text = text,
                style = TextStyle(
                    fontSize = f.sp,
                    fontWeight = fontWeight,
                    letterSpacing = 0.06f.sp,
                ),
                softWrap = false,
                maxLines = 1,
            )
            // Only the width is compared; with softWrap off and one line, the height does not
            // change the choice.
            if (layout.size.width <= availW) break
            f -= 0.5f
        }
        f
    }

    // softWrap, maxLines and letterSpacing match the measure call, so the chosen size fits as
    // measured.
    Text(
        text = text,
        color = color,
        fontSize = chosen.sp,
        fontWeight = fontWeight,
        letterSpacing = 0.06f.sp,
        textAlign = textAlign,
        overflow = TextOverflow.Clip,
        softWrap = false,
        maxLines = 1,
    )
}

/**
 * Draws 20 dots at 18° steps around the tap point, or around the centre when tapPoint is
 * Offset.Zero. All dots move out together to 0.6 of the longer side as progress goes from 0 to 1,
 * fading from 0.85 to 0 alpha, and each is a 5 dp white disc under a 3.5 dp green one. On a 200 px
 * box at progress 0.5, every dot is 60 px out at 0.425 alpha.
 */
private fun DrawScope.drawConfetti(tapPoint: Offset, progress: Float) {
    val center = if (tapPoint != Offset.Zero) tapPoint else Offset(size.width / 2f, size.height / 2f)
    val maxRadius = (size.width.coerceAtLeast(size.height)) * 0.6f
    for (i in 0 until 20) {
        val angle = i * 18f
        val dirX = kotlin.math.cos(Math.toRadians(angle.toDouble())).toFloat()
        val dirY = kotlin.math.sin(Math.toRadians(angle.toDouble())).toFloat()
        val dist = progress * maxRadius
        val px = center.x + dirX * dist; val py = center.y + dirY * dist
        val a = (1f - progress) * 0.85f
        // clipRect stops dots that travel past the box edges from drawing outside it.
        clipRect(0f, 0f, size.width, size.height) {
            drawCircle(Color.White.copy(alpha = a), 5.dp.toPx(), Offset(px, py))
            drawCircle(Color(0xFF00FF00).copy(alpha = a),    3.5f.dp.toPx(), Offset(px, py))
        }
    }
}

/**
 * Round button that shows its text, or a progress indicator while isConnecting. A release before
 * the long-press timeout clicks at once. Holding past the timeout lets the surface follow the
 * finger within magnetMaxRadius, springs it back on release, and still clicks if the finger never
 * moved more than magnetMoveThreshold. enabled false or isConnecting turns off focus, key clicks
 * and pointer handling.
 */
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
    // magnetPos and squish are read only in the graphicsLayer block, so a drag updates the layer
    // without recomposing; isPressed and magnetActive are also read in composition to show the
    // overlay.
    val isPressed = remember { mutableStateOf(false) }
    val magnetActive = remember { mutableStateOf(false) }
    val magnetPos = remember { mutableStateOf(Offset.Zero) }
    val tapPoint = remember { mutableStateOf(Offset.Zero) } // Point where user tapped
    val squish = remember { Animatable(0f) }
    val confetti = remember { Animatable(0f) }

    // In pixels: magnetMaxRadius caps how far the surface follows the finger, and a finger that
    // moves more than magnetMoveThreshold from its down point turns the long press into a drag
    // with no click.
    val magnetMaxRadius = 40f
    val magnetMoveThreshold = 10f
    // The gesture block outlives recompositions, so it calls the latest onClick through this.
    val currentOnClick by rememberUpdatedState(onClick)

    // Same squish timing as the pill button: a 50 ms tween to 1 on press and a bouncy spring back
    // to 0 on release.
    LaunchedEffect(isPressed.value) {
        if (isPressed.value) squish.animateTo(1f, tween(50))
        else squish.animateTo(0f, spring(dampingRatio = 0.45f, stiffness = 280f))
    }

    // Snaps the burst to 0 on each change of either flag; it loops every 1400 ms only while
    // pressed or magnetised, which is also the only time the overlay reading it is composed.
    LaunchedEffect(isPressed.value, magnetActive.value) {
        if (isPressed.value || magnetActive.value) {
            confetti.snapTo(0f)
            confetti.animateTo(1f, infiniteRepeatable(tween(1400, easing = LinearEasing)))
        } else {
            confetti.snapTo(0f)
        }
    }

    // Without a caller modifier the button is 112 dp; with one, the caller's size applies within a
    // 96 dp default minimum and a 128 dp maximum. Comparing against the bare Modifier companion is
    // how the absence of a modifier is detected.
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
                    // Centre, Enter and NumPad Enter click on key up only, and returning true
                    // marks the key as handled.
                    if (enabled && !isConnecting) onClick()
                    true
                } else false
            }
            .pointerInput(enabled, isConnecting) {
                // With the button off, the block returns at once and leaves no gesture handling;
                // the keys enabled and isConnecting restart it when either changes.
                if (!enabled || isConnecting) return@pointerInput
                awaitEachGesture {
                    // requireUnconsumed = false lets a down that another handler already consumed
                    // still start a press.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val startPoint = down.position
                    tapPoint.value = startPoint // Save tap position for explosion center
                    isPressed.value = true

                    // A release before the long-press timeout is a plain tap
                    var timedOut = true
                    // withTimeoutOrNull gives null on timeout, but waitForUpOrCancellation also
                    // returns null when the pointer is cancelled. timedOut tells the two cases
                    // apart because it stays true only if the block never finished; a finished
                    // block with a null result ends the press with no click.
                    val up = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                        waitForUpOrCancellation().also { timedOut = false }
                    }
                    // A release within the long-press timeout is a tap: the press ends and, if the
                    // up was real, the click runs at once through currentOnClick.
                    if (!timedOut) {
                        isPressed.value = false
                        if (up != null && enabled && !isConnecting) currentOnClick()
                        return@awaitEachGesture
                    }

                    // Long press: the button follows the finger within a limited radius
                    magnetActive.value = true
                    // After the timeout the magnet turns on and a long-press haptic plays. From
                    // here on, each move of the tracked pointer is consumed.
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    var didMagnetMove = false
                    while (true) {
                        val event = awaitPointerEvent()
                        // The loop ends when the tracked pointer disappears from an event or is no
                        // longer pressed.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        // delta is measured from the down point, not from the centre; beyond
                        // magnetMaxRadius it is scaled to that length along the same direction. A
                        // delta of (60, 80) is 100 px long and becomes (24, 32) with the 40 px
                        // limit.
                        val delta = change.position - startPoint
                        val dist = delta.getDistance()
                        // didMagnetMove latches: once the finger passes 10 px from the start, the
                        // later click is skipped even if the finger comes back.
                        if (dist > magnetMoveThreshold) didMagnetMove = true
                        magnetPos.value = if (dist > magnetMaxRadius) {
                            delta / dist * magnetMaxRadius
                        } else delta
                        change.consume()
                    }
                    isPressed.value = false
                    magnetActive.value = false

                    // Spring the button back to its resting place
                    val from = magnetPos.value
                    // The return runs in the composition scope with animate's default spring,
                    // scaling the released offset from full to zero, so the gesture loop is
                    // already waiting for the next down while it plays.
                    scope.launch {
                        animate(1f, 0f) { value, _ -> magnetPos.value = from * value }
                    }
                    // A long press with no drag still counts as a click, sent after the release.
                    if (!didMagnetMove && enabled && !isConnecting) currentOnClick()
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
                    scaleX = 1f + t * 0.05f
                    scaleY = 1f - t * 0.15f
                }
                .clip(CircleShape)
                .drawBehind {
                    // dimAlpha scales the fill and highlight alphas to 82% while pressed; the ring
                    // has its own pressed alpha further down.
                    val dimAlpha = if (isPressed.value) 0.82f else 1f

                    // r is half the shorter side, and every layer scales with it: a fill over the
                    // whole circle, a specular spot at 30% across and 25% down with radius 0.65 r,
                    // and a smaller glow at 70% and 78% with radius 0.35 r.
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
                    // The inner circle has radius r − 6.5 px and its centre sits 1.5 px lower, so
                    // the hole runs from centre − r + 8 to centre + r − 5. The ring is therefore 8
                    // px at the top, 5 px at the bottom and 6.5 px at the sides.
                    val innerRadius = r - (topThickness + bottomThickness) / 2f
                    val strokeCenterOffset = (topThickness - bottomThickness) / 2f // Shift center to align inner/outer bottoms
                    
                    // The inner oval lies wholly inside the outer one, so the even-odd rule paints
                    // only the band between them.
                    val path = Path().apply {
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
            // While connecting, a 28 dp spinner replaces the label, and the gesture and key
            // handlers are off.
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

        // The dots spread from the last down position stored in tapPoint, and the overlay is
        // composed only while pressed or magnetised.
        if (isPressed.value || magnetActive.value) {
            Box(
                modifier = Modifier.matchParentSize().drawBehind {
                    drawConfetti(tapPoint.value, confetti.value)
                }
            )
        }
    }
}

/**
 * Small round close button with a red cross. Any press plays a haptic, and a drag past
 * magnetMoveThreshold shifts the surface toward the finger up to magnetMaxRadius. Any release of
 * the tracked pointer clicks, wherever it ends, and the surface jumps straight back with no
 * spring. Enter-type keys click too, and a ring in ThemeFontColor shows while focused.
 */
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
    // The gesture block outlives recompositions, so it calls the latest onClick through this.
    val currentOnClick by rememberUpdatedState(onClick)

    // Same squish timing as the other buttons: a 50 ms tween in and a bouncy spring back.
    LaunchedEffect(isPressed) {
        if (isPressed) {
            squish.animateTo(1f, animationSpec = tween(50))
        } else {
            squish.animateTo(
                0f,
                animationSpec = spring(
                    dampingRatio = 0.45f,
                    stiffness = 280f
                )
            )
        }
    }

    // Here confetti drives only an expanding disc at the tap point, not lightning.
    LaunchedEffect(isPressed, magnetActive) {
        if (isPressed || magnetActive) {
            confetti.snapTo(0f)
            confetti.animateTo(1f, animationSpec = infiniteRepeatable(
                animation = tween(1400, easing = LinearEasing)
            ))
        } else {
            confetti.snapTo(0f)
        }
    }

    // onFocusChanged sits before focusable in the chain, so it observes that node's focus, and the
    // drawBehind below reads focused to draw the ring.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .defaultMinSize(minWidth = 32.dp, minHeight = 32.dp)
            .sizeIn(maxWidth = 44.dp, maxHeight = 44.dp)
            .then(if (modifier == Modifier) Modifier.size(36.dp) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .drawBehind {
                // The ring is inset by half its 3 dp stroke so it stays inside the box, and it
                // lies under the translucent glass layers drawn by the inner box.
                if (focused) {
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
                    // Keys call onClick directly, with no press animation or haptic.
                    onClick()
                    true
                } else false
            }
            .pointerInput(Unit) {
                // pointerInput(Unit) never restarts, so onClick is reached through currentOnClick.
                // Here awaitFirstDown uses its default and needs an unconsumed down.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    tapPoint = down.position
                    isPressed = true
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    // up stays null when the tracked pointer vanishes from an event, and then no
                    // click follows.
                    var up: PointerInputChange? = null
                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) {
                            up = change
                            break
                        }
                        // Pull the button towards the finger, clamped to the magnet radius
                        val delta = change.position - down.position
                        val distance = delta.getDistance()
                        // Nothing moves until the finger is more than 10 px from its down point.
                        // After that magnetActive stays true for the rest of the gesture, and
                        // longer offsets are scaled to 30 px, so a delta of (0, 60) becomes (0,
                        // 30). A later move back within 10 px leaves the last offset in place.
                        if (distance > magnetMoveThreshold) {
                            magnetActive = true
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
                    if (up != null) {
                        // The click runs in a coroutine of the composition scope, so it is
                        // cancelled if the button leaves composition first.
                        scope.launch { currentOnClick() }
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
                    scaleX = 1f + p * 0.05f
                    scaleY = 1f - p * 0.15f
                }
                .clip(CircleShape)
                .drawBehind {
                    // While pressed, both gradients drop to 82% of their alpha; the rim uses its
                    // own pressed alpha below.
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
                    // Same uneven rim as the round button: the inner circle has radius r − 6.5 px
                    // with its centre 1.5 px lower, leaving 8 px at the top, 5 px at the bottom
                    // and 6.5 px at the sides.
                    val topT = 8f
                    val botT = 5f
                    val midX = size.width / 2f
                    val midY = size.height / 2f
                    val innerR = outerR - (topT + botT) / 2f
                    val innerMidY = midY + (topT - botT) / 2f
                    drawPath(
                        path = androidx.compose.ui.graphics.Path().apply {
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

        // A filled white disc centred on tapPoint grows from 0 to half the shorter side in each
        // 1400 ms cycle while fading from 0.4 to 0 alpha.
        if (isPressed || magnetActive) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .drawBehind {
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

/**
 * Glass on/off switch. A tap calls onCheckedChange with the negated latest checked, while a drag
 * past the touch slop briefly moves the track toward the finger and skips the toggle. The thumb
 * springs between 2 dp and 24 dp offsets whenever checked changes, and Centre or Enter key-ups
 * toggle too.
 */
@Composable
fun LiquidGlassToggle(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    
    // 保持最新的開關狀態供手勢處理使用
    val currentCheckedState = rememberUpdatedState(checked)

    // 回彈與動態液滴狀態機
    var isPressed by remember { mutableStateOf(false) }
    var magnetActive by remember { mutableStateOf(false) }
    var magnetPos by remember { mutableStateOf(Offset.Zero) }
    var tapPoint by remember { mutableStateOf(Offset.Zero) }

    // 物理緩震與液滴動畫驅動
    val squish = remember { Animatable(0f) }
    val confetti = remember { Animatable(0f) }

    // 磁鐵吸附最大半徑與拖曳判定門檻 (推拽位移超過門檻才判定為拖曳，防零抖動)
    val magnetMaxRadius = 24f
    val magnetMoveThreshold = 10f

    // 彈簧物理動畫
    val thumbOuterX by animateFloatAsState(
        targetValue = if (checked) 24f else 2f, // 關 2f / 開 24f
        animationSpec = spring(
            dampingRatio = 0.7f,
            stiffness = 1200f
        ),
        label = "toggle"
    )

    // 按壓與磁鐵狀態 Squish 與 Confetti 控制
    LaunchedEffect(isPressed) {
        // Same squish timing as the buttons: a 50 ms tween on press and a bouncy spring on
        // release.
        if (isPressed) {
            squish.animateTo(1f, animationSpec = tween(50))
        } else {
            squish.animateTo(0f, animationSpec = spring(dampingRatio = 0.45f, stiffness = 280f))
        }
    }

    // Restarts on either flag. RepeatMode.Restart makes each cycle jump back to 0, which is also
    // the default for infiniteRepeatable.
    LaunchedEffect(isPressed, magnetActive) {
        confetti.snapTo(0f)
        if (isPressed || magnetActive) {
            confetti.animateTo(
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(1400, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart
                )
            )
        }
    }

    // 防誤觸 & TV 遙控支援
    val focusModifier = modifier
        .defaultMinSize(minWidth = 48.dp, minHeight = 26.dp)
        .sizeIn(maxWidth = 56.dp, maxHeight = 32.dp)
        .then(if (modifier == Modifier) Modifier.size(52.dp, 28.dp) else Modifier)
        .focusable()
        .onKeyEvent { event ->
            if (event.type == KeyEventType.KeyUp) {
                // Keys toggle from the checked of this composition; the modifier chain, and with
                // it this lambda, is rebuilt on each composition, so that value stays current.
                // Only Centre, Enter and NumPad Enter key-ups count as handled.
                when (event.key) {
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        onCheckedChange(!checked)
                        true
                    }
                    else -> false
                }
            } else false
        }

    Box(
        modifier = focusModifier
            .pointerInput(Unit) {
                // 接管整個處理管線以支援磁鐵與拖動防拽
                awaitEachGesture {
                    // awaitFirstDown needs an unconsumed down, and the press flag and tapPoint are
                    // set at once so the squish and burst start on touch.
                    val down = awaitFirstDown()
                    isPressed = true
                    tapPoint = down.position

                    // 按下時觸覺回饋
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)

                    // 監控拉動或釋放
                    var isDraggingOut = false
                    // The callback runs only once the pointer passes the touch slop. It then marks
                    // a drag and consumes the change, which makes the wait return; if the slop is
                    // never passed, the wait returns on release or cancellation and isDraggingOut
                    // stays false.
                    awaitTouchSlopOrCancellation(down.id) { change, _ ->
                        if (change.position != down.position) isDraggingOut = true
                        if (isDraggingOut) {
                            change.consume()
                            // 拉出點擊框後 Magnet Attraction 吸附隨手指
                            val dragPos = change.position
                            val deltaX = dragPos.x - down.position.x
                            val deltaY = dragPos.y - down.position.y
                            val dist = sqrt(deltaX * deltaX + deltaY * deltaY)

                            // Within 10 px the track stays at rest; beyond that the offset is
                            // capped at 24 px by ratio. A move of (30, 40) is 50 px long, so the
                            // ratio is 24/50 = 0.48 and the offset is (14.4, 19.2).
                            if (dist > magnetMoveThreshold) {
                                magnetActive = true
                                // 限制最大拖出位移
                                val ratio = min(1f, magnetMaxRadius / dist)
                                magnetPos = Offset(deltaX * ratio, deltaY * ratio)
                            } else {
                                magnetActive = false
                                magnetPos = Offset.Zero
                            }
                        }
                    }

                    // pointerInput(Unit) is never restarted, so this block reads the latest
                    // checked value through currentCheckedState; a captured checked would stay at
                    // its first value. A tap toggles only when the slop wait saw no movement; that
                    // wait has then already returned on the up, so the toggle runs right away.
                    if (!isDraggingOut) {
                        // 切換開關狀態
                        onCheckedChange(!currentCheckedState.value)
                        
                        // Magnet Snap Back
                        magnetActive = false
                        magnetPos = Offset.Zero
                        isPressed = false
                        
                        // 單擊觸發
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    } else {
                        // 滑動中拖拽結束：Magnet Snap Back 回正中心
                        magnetActive = false
                        // After a drag the state resets at once, even while the finger may still
                        // be down; awaitEachGesture then waits for every pointer to lift before
                        // starting the next gesture.
                        magnetPos = Offset.Zero
                        isPressed = false
                    }
                }
            }
    ) {
        // 開關軌道本體
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Same squash as the buttons, applied to the whole track with the thumb inside
                    // it, so the thumb moves and squashes with the track.
                    val squishVal = squish.value
                    translationX = magnetPos.x
                    translationY = magnetPos.y
                    scaleX = 1f + (squishVal * 0.05f)
                    scaleY = 1f - (squishVal * 0.15f)
                }
                .clip(RoundedCornerShape(14.dp))
                .drawBehind {
                    val w = size.width
                    val h = size.height
                    // r is half the track height, which gives fully round ends to both the glass
                    // fill and the tint below.
                    val r = h / 2f  // 軌道圓角半徑

                    // --- 1. 軌道玻璃體：白至黑半透明漸變 ---
                    drawRoundRect(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.20f),
                                Color.White.copy(alpha = 0.06f),
                                Color.Black.copy(alpha = 0.10f)
                            ),
                            start = Offset(0f, 0f),
                            end = Offset(w, h)
                        ),
                        cornerRadius = CornerRadius(r)
                    )

                    // --- 2. 玻璃深溝槽 (Glass Groove) ---
                    // 用 drawPath + EvenOdd 繪製環形
                    val topInset = 8f   // 頂部留白
                    val bottomInset = 5f   // 底部留白
                    val sideInset = (topInset + bottomInset) / 2f   // 左右留白

                    val innerH = h - bottomInset - topInset
                    val innerRadius = innerH / 2f

                    val groovePath = Path().apply {
                        // With EvenOdd, the area inside both rects is left empty, so only the ring
                        // between the outer and inner shapes is filled. With topInset 8 and bottomInset 5, the
                        // side inset is 6.5 px. For h = 84 px, the inner height is 71 and the
                        // inner radius is 35.5.
                        fillType = PathFillType.EvenOdd
                        addRoundRect(RoundRect(0f, 0f, w, h, CornerRadius(r)))
                        addRoundRect(RoundRect(sideInset, topInset, w - sideInset, h - bottomInset, CornerRadius(innerRadius)))
                    }

                    drawPath(
                        path = groovePath,
                        color = Color.White.copy(alpha = 0.72f)
                    )

                    // --- 3. 開啟時：極淡綠色光暈 ---
                    if (checked) {
                        // When on, a faint green wash covers the whole track; it is drawn after
                        // the groove, so it tints the rim too.
                        drawRoundRect(
                            color = Color(0xFF00FF00).copy(alpha = 0.15f),
                            cornerRadius = CornerRadius(r)
                        )
                    }

                }
        ) {
            // 開關本體：抛光陶瓷折射 Thumb (左 2dp / 右 24dp)
            Box(
                modifier = Modifier
                    .padding(vertical = 2.dp)
                    .offset(x = thumbOuterX.dp)
                    .size(24.dp)
                    .graphicsLayer {
                        // clip is false here, but the .clip(CircleShape) after this layer still
                        // cuts the drawing to a circle, and the layer's shape gives the 3 px
                        // shadow its round outline.
                        shadowElevation = 3f // 輕微陰影
                        shape = CircleShape
                        clip = false
                        // 半透明黑色陰影
                        ambientShadowColor = Color(0x44000000)
                        spotShadowColor = Color(0x66000000)
                    }
                    .clip(CircleShape)
                    .drawBehind {
                        // The layers go from the edge inward: a radial fill, a 1 px light ring at
                        // r − 1, a 1.5 px ring at r − 2.5 and a dark 3 px band at r − 4.5. All of
                        // these are in pixels, whatever the density.
                        val r = size.minDimension / 2f

                        // A. 底色漸層 (Glaze Color)：模擬陶瓷抛光介質
                        drawCircle(
                            brush = Brush.radialGradient(
                                colors = listOf(
                                    Color.White.copy(alpha = 0.55f), // 高反透中心
                                    Color.White.copy(alpha = 0.20f)  // 邊界透射
                                ),
                                radius = r
                            ),
                            radius = r
                        )

                        // B. 外圈折射微亮 (Ceramic Highlight)：陶瓷白環
                        drawCircle(
                            color = Color.White.copy(alpha = 0.40f),
                            radius = r - 1f,
                            style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1f)
                        )

                        // C. 反光邊界 (Bold Ceramic Rim)
                        drawCircle(
                            color = Color.White.copy(alpha = 0.60f),
                            radius = r - 2.5f,
                            style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.5f)
                        )

                        // D. 陶瓷內側陰影邊緣 (Ceramic Inner Seal)：暗色寬帶
                        drawCircle(
                            color = Color.Black.copy(alpha = 0.18f),
                            radius = r - 4.5f,
                            style = androidx.compose.ui.graphics.drawscope.Stroke(width = 3f)
                        )
                    }
            )
        }

        // 按壓或磁鐵吸附時：圓環擴散 + 粒子拋射
        if (isPressed || magnetActive) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .drawBehind {
                        val baseRadius = 10f * 2.5f
                        // The ring alpha falls in a straight line from 0.45 to 0 over each
                        // confetti cycle; baseRadius is 25 px.
                        val confettiAlpha = (0.45f - confetti.value * 0.45f).coerceIn(0f, 0.45f)

                        // 白色半透明點擊圓圈擴散
                        drawCircle(
                            color = Color.White.copy(alpha = confettiAlpha),
                            radius = tapPoint.getDistance() + confetti.value * baseRadius,
                            center = tapPoint,
                            style = androidx.compose.ui.graphics.drawscope.Stroke(width = 3f)
                        )

                        // 向外拋射的粒子
                        val startRadius = 0.15f + 0.45f * confetti.value
                        val endRadius = 2.1f

                        // Ten particles at 36° steps. Each shrinks from a 0.9 px radius to 0 while
                        // moving out along its angle by up to 2.1 × baseRadius, which is 52.5 px,
                        // by the end of a cycle.
                        val particleCount = 10
                        for (i in 0 until particleCount) {
                            val angle = i * (360f / particleCount)
                            val offsetValueX = cos(angle * PI / 180).toFloat() * baseRadius * (startRadius + 0.1f)
                            val offsetValueY = sin(angle * PI / 180).toFloat() * baseRadius * (startRadius + 0.1f)
                            val startX = tapPoint.getDistance() + offsetValueX
                            val startY = tapPoint.getDistance() + offsetValueY

                            val endDeltaX = cos(angle * PI / 180).toFloat() * baseRadius * endRadius * confetti.value
                            val endDeltaY = sin(angle * PI / 180).toFloat() * baseRadius * endRadius * confetti.value

                            val mappedAlpha = (0.45f - confetti.value * 0.45f).coerceIn(0f, 0.45f)

                            drawCircle(
                                color = Color.White.copy(alpha = mappedAlpha),
                                radius = 0.9f * (1f - confetti.value),
                                center = Offset(startX + endDeltaX, startY + endDeltaY)
                            )
                        }
                    }
            )
        }
    }
}

// Size and timing of the contrast toggle; the knob is the height less 4dp.
private const val LIQUID_GLASS_ANIMATION_DURATION_MS = 300
/**
 * The knob's travel is the width less its size: 52 − 24 = 28 dp.
 */
private val LIQUID_GLASS_TOGGLE_WIDTH = 52.dp
private val LIQUID_GLASS_TOGGLE_HEIGHT = 28.dp

// Trail colours of the contrast toggle: mint green when on, warm amber when off.
private val LiquidSuccessArgb = Color(0xFF3DDC97)
private val LiquidWarningArgb = Color(0xFFFFB347)

// ── LiquidGlassContrastToggle ─────────────────────────────────────────────────────────

/**
 * High-contrast pill toggle switch.
 *
 * Trail: mint green (ON) or warm amber (OFF), always 60% opacity.
 * Knob: near-opaque white — easiest to see against either trail colour.
 * Tap: swipes the knob to the opposite side and fires an electric spark.
 */
@Composable
fun LiquidGlassContrastToggle(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // The tap handler is started once by pointerInput(Unit) and reads the latest checked through
    // currentChecked.
    val currentChecked by rememberUpdatedState(checked)
    var isPressed by remember { mutableStateOf(false) }

    // ── Mercury magnet state ──────────────────────────────────────────────────
    var magnetActive by remember { mutableStateOf(false) }
    var magnetPos by remember { mutableStateOf(Offset.Zero) }

    // ── Spark / lightning confetti state ─────────────────────────────────────
    var tapPoint by remember { mutableStateOf(Offset.Zero) }
    val confetti = remember { Animatable(0f) }

    // Keyed on checked, so a new value cancels the running loop. Turning off waits for the 300 ms
    // knob slide, then sets magnetActive and checks every 16 ms. The loop ends when magnetPos is
    // within 0.5 px of the origin or when magnetActive is cleared elsewhere, for example by onTap.
    // Turning on stops the drop and clears its position.
    LaunchedEffect(checked) {
        if (!checked) {
            delay(LIQUID_GLASS_ANIMATION_DURATION_MS.toLong())
            magnetActive = true
            while (magnetActive) {
                val dx = magnetPos.x
                val dy = magnetPos.y
                val drift = sqrt(dx * dx + dy * dy)
                if (drift < 0.5f) { magnetActive = false; break }
                delay(16) // ~60 fps
            }
        } else {
            magnetActive = false
            magnetPos = Offset.Zero
        }
    }

    // offset runs from 0 (off) to 1 (on) over 300 ms with FastOutSlowIn easing and positions the
    // knob further down.
    val offset by animateFloatAsState(
        targetValue = if (checked) 1f else 0f,
        animationSpec = TweenSpec(
            durationMillis = LIQUID_GLASS_ANIMATION_DURATION_MS,
            easing = FastOutSlowInEasing
        ),
        label = "liquid_toggle_offset"
    )

    // While the finger is down, the whole control scales to 0.92 with a bouncy spring through the
    // graphicsLayer on the outer box.
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed) 0.92f else 1f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessMediumLow
        ),
        label = "liquid_toggle_press"
    )

    // ── Colors — high-opacity, easy to see ───────────────────────────────────
    val contrastTrail = if (checked) LiquidSuccessArgb else LiquidWarningArgb
    // knobShadow is the trail colour at 70%. It is drawn first as a 1 px stroke, and the white
    // fill drawn after it at the same radius covers the stroke's inner half.
    val knobColor = Color.White.copy(alpha = 0.95f)
    val knobShadow = contrastTrail.copy(alpha = 0.7f)

    // The size is fixed at 52 × 28 dp by the constants and applied after the caller's modifier.
    Box(
        modifier = modifier
            .width(LIQUID_GLASS_TOGGLE_WIDTH)
            .height(LIQUID_GLASS_TOGGLE_HEIGHT)
            .pointerInput(Unit) {
                // detectTapGestures calls onPress for the whole press, with tryAwaitRelease
                // suspending until it ends, and calls onTap after a completed tap. onTap toggles
                // the latest value, records tapPoint, and stops the drop by clearing magnetActive
                // and its position.
                detectTapGestures(
                    onTap = { offset ->
                        val newValue = !currentChecked
                        onCheckedChange(newValue)

                        // Spark origin + reset mercury on EVERY tap
                        tapPoint = Offset(offset.x, offset.y)
                        magnetActive = false
                        magnetPos = Offset.Zero
                    },
                    onPress = {
                        isPressed = true
                        tryAwaitRelease()
                        isPressed = false
                    }
                )
            }
            .graphicsLayer {
                scaleX = pressScale
                scaleY = pressScale
            },
        contentAlignment = Alignment.CenterStart
    ) {
        // 1. Outer glow trail — contrasting 60% opacity
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(100))
                .background(contrastTrail.copy(alpha = 0.60f))
        )

        // 1.5 Mercury magnet drop — appears when toggled OFF
        if (!checked) {
            // The drop is composed only while the switch is off, and zIndex places its Canvas
            // above the trail and below the ovals.
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(1f)
            ) {
                // Initialise position once canvas has real size
                val cx = size.width / 2f
                val cy = size.height / 2f
                // On the first draw after the position was cleared, the drop is placed at the
                // centre of the canvas.
                if (magnetPos == Offset.Zero) {
                    magnetPos = Offset(cx, cy)
                }

                // Spring-chase the knob every frame
                if (magnetActive) {
                    // Each draw moves the drop toward the centre by 0.18 × 0.72 ≈ 0.13 of the gap:
                    // from 20 px away it moves 2.6 px, leaving 17.4 px.
                    val stiffness = 0.18f
                    val damping = 0.72f
                    val dx = (cx - magnetPos.x) * stiffness
                    val dy = (cy - magnetPos.y) * stiffness
                    // damped integration
                    magnetPos = Offset(
                        magnetPos.x + dx * damping,
                        magnetPos.y + dy * damping
                    )
                }

                // The drop's radius is 42% of the height. Its glow is 1.6 times that, and the
                // highlight is 0.38 of it, shifted up and left by a quarter radius.
                val magnetRadius = size.height * 0.42f
                // Subtle outer glow
                drawCircle(
                    color = Color.White.copy(alpha = 0.35f),
                    radius = magnetRadius * 1.6f,
                    center = magnetPos
                )
                // Mercury drop body
                drawCircle(
                    color = Color.White.copy(alpha = 0.92f),
                    radius = magnetRadius,
                    center = magnetPos
                )
                // Specular highlight
                drawCircle(
                    color = Color.White.copy(alpha = 0.85f),
                    radius = magnetRadius * 0.38f,
                    center = magnetPos + Offset(-magnetRadius * 0.25f, -magnetRadius * 0.25f)
                )
            }
        }

        // 2. White oval specular highlights
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .zIndex(2f)
        ) {
            // The ovals are drawn at full strength over the trail and the drop; the remaining
            // layers stack as outline (3), knob (4) and sparks (6).
            drawGlassOvals(this, 1f)
        }

        // 3. Pill outline — thicker on top, thinner at the bottom
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .zIndex(3f)
        ) {
            // drawPillOutline paints an opaque white rim over the trail; this canvas has no clip,
            // and the rim's outer edge follows the pill's own half-height radius.
            drawPillOutline(this)
        }

        // 4. Knob — white, high opacity
        val knobSizePx = with(LocalDensity.current) {
            (LIQUID_GLASS_TOGGLE_HEIGHT - 4.dp).toPx()
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .zIndex(4f)
        ) {
            Canvas(
                modifier = Modifier
                    .size(LIQUID_GLASS_TOGGLE_HEIGHT - 4.dp)
                    .align(Alignment.CenterStart)
                    .graphicsLayer {
                        // The knob moves from 0 to the track width less its own size. With a 52 dp
                        // track and a 24 dp knob it travels 28 dp, which is 56 px at 2 px per dp,
                        // scaled by offset.
                        translationX = offset * (LIQUID_GLASS_TOGGLE_WIDTH.toPx() - knobSizePx)
                    }
            ) {
                drawCircle(
                    color = knobShadow,
                    radius = size.minDimension / 2f,
                    center = center,
                    style = Stroke(width = 1f)
                )
                drawCircle(
                    color = knobColor,
                    radius = size.minDimension / 2f,
                    center = center
                )
            }
        }

        // 5. Lightning Confetti Sparkle — drawn from the last tap point
        Box(
            modifier = Modifier
                .fillMaxSize()
                .zIndex(6f)
                .drawBehind {
                    drawLightningConfetti(tapPoint, confetti.value)
                }
        )
    }
}

// ── Geometry helpers ──────────────────────────────────────────────────────────

/**
 * Draws the liquid glass oval specular highlights onto [drawScope].
 */
private fun drawGlassOvals(drawScope: DrawScope, alphaMultiplier: Float) {
    // Nothing is drawn for a multiplier of 0 or less; otherwise the multiplier scales both ovals'
    // base alphas of 0.5 and 0.4.
    if (alphaMultiplier <= 0f) return
    val w = drawScope.size.width
    val h = drawScope.size.height

    // The top-left oval starts 7 px down and is 56% wide and 22% high, blurred by 85% of its
    // height. In a 200 × 60 px box it is 112 × 13.2 px at (0, 7) with an 11.2 px blur.
    val ovalTopLeft = Rect(
        offset = Offset(0f, 7f),
        size = Size(w * 0.56f, h * 0.22f)
    )
    drawBlurredOval(drawScope, ovalTopLeft, Color.White, alpha = 0.5f * alphaMultiplier, blurRadius = ovalTopLeft.height * 0.85f)

    // The bottom-right oval is 40% × 28%, set in 6% from the right and 7 px from the bottom. In
    // the same 200 × 60 box it is 80 × 16.8 px at (108, 36.2).
    val wShapeW = w * 0.40f
    val wShapeH = h * 0.28f
    val wShapeRight = w * 0.06f
    val wShapeBottom = 7f
    val ovalBottomRight = Rect(
        offset = Offset(w - wShapeW - wShapeRight, h - wShapeH - wShapeBottom),
        size = Size(wShapeW, wShapeH)
    )
    drawBlurredOval(drawScope, ovalBottomRight, Color.White, alpha = 0.4f * alphaMultiplier, blurRadius = ovalBottomRight.height * 0.85f)
}

/**
 * The blur comes from a BlurMaskFilter on an android.graphics.Paint, so the oval is drawn on the
 * native canvas behind the DrawScope; a new Paint is built on each call.
 */
private fun drawBlurredOval(
    drawScope: DrawScope,
    rect: Rect,
    color: Color,
    alpha: Float,
    blurRadius: Float
) {
    val paint = Paint().also {
        it.color = color.copy(alpha = alpha).toArgb()
        it.isAntiAlias = true
    }
    // Only a positive radius gets a mask filter; otherwise the oval keeps a hard edge. The NORMAL
    // style blurs both inside and outside the oval's edge.
    if (blurRadius > 0f) {
        paint.maskFilter = BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL)
    }
    drawScope.drawContext.canvas.nativeCanvas.drawOval(
        rect.left, rect.top, rect.right, rect.bottom,
        paint
    )
}

/**
 * Paints an opaque white stadium-shaped rim over the whole draw area: 8 px thick at the top, 5 px
 * at the bottom and 6.5 px at the sides. The hole's corner radius is half its own height, so its
 * ends stay round. A 200 × 60 px area gives an outer radius of 30 and a hole from (6.5, 8) to
 * (193.5, 55) that is 47 px high with 23.5 px corners.
 */
private fun drawPillOutline(drawScope: DrawScope) {
    val w = drawScope.size.width
    val h = drawScope.size.height
    val topThickness = 8f
    val bottomThickness = 5f
    val sideThickness = (topThickness + bottomThickness) / 2f

    val outerRadius = h / 2f
    val innerTop = topThickness
    val innerBottom = h - bottomThickness
    val innerLeft = sideThickness
    val innerRight = w - sideThickness
    val innerHeight = innerBottom - innerTop
    val innerRadius = innerHeight / 2f

    // Even-odd fill leaves only the ring between the outer and inner pill
    val path = Path().apply {
        fillType = PathFillType.EvenOdd
        addRoundRect(
            RoundRect(0f, 0f, w, h, CornerRadius(outerRadius))
        )
        addRoundRect(
            RoundRect(innerLeft, innerTop, innerRight, innerBottom, CornerRadius(innerRadius))
        )
    }
    drawScope.drawPath(path = path, color = Color.White)
}

/**
 * Draws 22 green lightning bolts that rise from origin in a fan, each on its own phase of the
 * progress cycle. Nothing is drawn at progress 0 or at 1 and above, so a resting Animatable shows
 * no bolts.
 */
fun DrawScope.drawLightningConfetti(origin: Offset, progress: Float) {
    if (progress <= 0f || progress >= 1f) return

    val particleCount = 22
    val width = size.width
    val height = size.height

    for (i in 0 until particleCount) {
        // Each bolt's phase is offset by i/22, so at any progress the bolts are spread across
        // their life. Alpha follows a sine hump that is 0 at both ends and 1 halfway, and bolts
        // that are nearly invisible are skipped.
        val seed = i.toFloat() / particleCount
        val localT = (progress + seed) % 1f
        val alpha = sin(localT * PI).toFloat()
        if (alpha <= 0.02f) continue

        // fanSeed gives each index fixed pseudo-random values through sine: fanX in −0.5..0.5,
        // fanY in 1.2..2.6, a size of 12 to 28 px and a drift within ±40 px. The local size
        // shadows DrawScope.size, which is why width and height were read before the loop.
        val fanSeed = i * 12.9898f
        val fanX = (sin(fanSeed * 7.31f) * 0.5f + 0.5f) * 1f - 0.5f
        val fanY = (sin(fanSeed * 3.77f) * 0.5f + 0.5f) * 1.4f + 1.2f
        val size = 12f + (sin(fanSeed * 5.13f) * 0.5f + 0.5f) * 16f
        val drift = sin(fanSeed * 1.9f) * 40f

        // The position grows with localT: x spreads sideways by up to 1.6 widths times fanX, plus
        // drift, and y rises by fanY heights plus an extra 40·localT² px. Bolt 0 has fanSeed 0, so
        // fanX is 0, fanY is 1.9, its size is 20 and it has no drift; at progress 0.5 it is at
        // full alpha, straight above origin by 0.95 of the height plus 10 px.
        val x = origin.x + fanX * width * 1.6f * localT + drift * localT
        val y = origin.y - fanY * height * localT - (localT * localT) * 40f
        val rotation = localT * PI.toFloat() * 2f * 0.4f + fanSeed

        // The rotation is in radians and is converted to degrees for canvas.rotate. save and
        // restore undo the translate and rotate, so every bolt starts from the untransformed
        // canvas.
        drawContext.canvas.save()
        drawContext.canvas.translate(x, y)
        drawContext.canvas.rotate(180f * rotation / PI.toFloat())

        drawLightning(
            s = size,
            color = Color(0xFF00FF00).copy(alpha = alpha)
        )

        drawContext.canvas.restore()
    }
}

/**
 * Builds a closed six-point bolt around the current origin, spanning −s to s vertically and about
 * ±0.55 s horizontally, and fills it. Callers place and turn the bolt by transforming the canvas
 * first.
 */
fun DrawScope.drawLightning(s: Float, color: Color) {
    val path = Path().apply {
        moveTo(0f, -s)
        lineTo(-s * 0.55f, s * 0.1f)
        lineTo(-s * 0.05f, s * 0.1f)
        lineTo(-s * 0.35f, s)
        lineTo(s * 0.55f, -s * 0.15f)
        lineTo(s * 0.05f, -s * 0.15f)
        close()
    }
    drawPath(path = path, color = color)
}

// State readers and writers for the circle button's press, magnet and tap-point handling.
private fun readIsPressed(isPressedState: MutableState<Boolean>): Boolean =
    isPressedState.value

/**
 * Each accessor only reads or writes the given state's value, so a call has the same effect on
 * recomposition and redraw as a direct assignment.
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

internal fun writeTapPoint(tapPointState: MutableState<Offset>, value: Offset) {
    tapPointState.value = value
}

// Draws the confetti burst from the last tap point at the animation's current progress.
private fun DrawScope.drawConfettiBehind(confetti: Animatable<Float, *>, tapPoint: MutableState<Offset>) {
    drawLightningConfetti(
        origin = readTapPoint(tapPoint),
        progress = confetti.value,
    )
}

// Small state read and write helpers for the close button and a drawing helper that paints confetti behind the button.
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
    // Same as the extension version above, with the DrawScope passed in as a parameter instead of
    // used as the receiver.
    drawBehind.drawLightningConfetti(readTapPoint(tapPoint), confetti.value)
}
