/*
 * Draws a round power key in Compose that reacts to touch, dragging and hardware activation keys,
 * and animates a green fill over five seconds whenever its on state flips. SilverPowerButton keeps
 * press, drag offset and tap point in remembered state; the pointer handler writes these, and
 * graphicsLayer and drawBehind read them to move, shrink and paint the key. A release or key-up
 * sets fillTrigger to the opposite of isOn before calling onClick, and the fillTrigger effect
 * drives the shared fill Animatable that both PowerGlyph and the outer green arc read.
 * silverPowerButtonGesture runs a similar press-and-drag flow on caller-supplied state holders,
 * springs the drag offset back and calls onClick after a short delay.
 */
package com.fenlezo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import com.fenlezo.ui.theme.AppThemeState
import com.fenlezo.ui.theme.ThemeFontColor
import com.fenlezo.ui.theme.UiTheme
import kotlin.math.hypot
import kotlin.math.max
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A chrome 3D power key.
 *
 * Visual:
 *  - a radial-gradient body lit from the top-left with a highlight orb,
 *  - outline rings and a rim, plus an inner ring that fills green as the
 *    button turns on,
 *  - a power glyph (open ring + vertical bar) on the face,
 *  - magnetic drag while held and a lightning-bolt burst from the touch
 *    point while it's pressed.
 */
@Composable
fun SilverPowerButton(
    isOn: Boolean,
    isConnecting: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Used for a LongPress haptic when a press starts and again when dragging first passes the
    // magnet threshold.
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // The gesture handler outlives recompositions, so it reads these holders to get current
    // values instead of the ones from the composition that installed it.
    val isOnState = rememberUpdatedState(isOn)
    val isConnectingState = rememberUpdatedState(isConnecting)
    val enabledState = rememberUpdatedState(enabled)
    val onClickState = rememberUpdatedState(onClick)
    val themeRev = AppThemeState.revision
    val currentTheme = AppThemeState.theme
    // Chooses the translucent body colors and the theme-colored outline in the drawing below.
    val isGlass = currentTheme == UiTheme.GLASS

    // The key and the confetti overlay are both this size.
    val buttonSize = 112.dp

    // isPressed stays true for 200 ms after release (see releaseJob), so pressDepth and the
    // confetti outlive the touch a little.
    var isPressed by remember { mutableStateOf(false) }
    var magnetActive by remember { mutableStateOf(false) }
    // Offset in pixels that the key is shifted by while dragging; its length is capped at
    // magnetMaxRadius.
    var magnetPos by remember { mutableStateOf(Offset.Zero) }
    // Last pointer position in the outer Box's coordinates, used as the origin of the confetti
    // burst.
    var tapPoint by remember { mutableStateOf(Offset.Zero) }

    // Both values are in pixels, because they are compared with raw pointer positions.
    val magnetMaxRadius = 40f
    val magnetMoveThreshold = 10f

    // Loops 0 to 1 every 1400 ms while the key is pressed or dragged and is drawn as confetti
    // progress.
    val confetti = remember { Animatable(0f) }

    val focusRequester = remember { FocusRequester() }
    var isFocused by remember { mutableStateOf(false) }

    // The 250 ms delay gives the modifier chain a frame to attach; requestFocus throws if the
    // requester is not attached, and that exception is swallowed so it cannot crash the
    // composition.
    LaunchedEffect(Unit) {
        delay(250)
        try {
            focusRequester.requestFocus()
        } catch (e: Exception) {
            // Ignored
        }
    }

    // When on, the key rests half-pressed, so it looks sunk even with no finger on it.
    val restDepth by animateFloatAsState(
        targetValue = if (isOn) 0.5f else 0f,
        animationSpec = spring(dampingRatio = 0.7f, stiffness = 400f),
        label = "powerRest",
    )
    // An 80 ms linear press so the key snaps down quickly and snaps back when isPressed clears.
    val pressDepth by animateFloatAsState(
        targetValue = if (isPressed) 1f else 0f,
        animationSpec = tween(80, easing = LinearEasing),
        label = "powerPress",
    )

    // Seeded from isOn only on first composition; afterwards only the fillTrigger effect moves it.
    val fill = remember { Animatable(if (isOn) 1f else 0f) }
    // null means idle; true or false asks the effect below to fill or drain.
    var fillTrigger by remember { mutableStateOf<Boolean?>(null) }

    // Setting a new value cancels a running fill and restarts from the current value, so the full
    // 5000 ms runs whatever the distance left. Resetting to null at the end relaunches this
    // effect, which then hits the null branch and does nothing.
    LaunchedEffect(fillTrigger) {
        when (fillTrigger) {
            true -> fill.animateTo(1f, tween(5000, easing = LinearEasing))
            false -> fill.animateTo(0f, tween(5000, easing = LinearEasing))
            null -> Unit
        }
        fillTrigger = null
    }

    var prevIsOn by remember { mutableStateOf(isOn) }
    LaunchedEffect(isOn) {
        // A click sets fillTrigger before onClick, so the isOn change it causes arrives with a
        // non-null trigger and does not start a second animation; only changes from elsewhere
        // start one here.
        val isExternal = fillTrigger == null
        if (isExternal && isOn != prevIsOn) {
            // The fill checks skip a trigger that would do nothing, e.g. when a click-started fill
            // has already reached 1 before the parent flips isOn.
            if (isOn && fill.value < 1f) {
                fillTrigger = true
            } else if (!isOn && fill.value > 0f) {
                fillTrigger = false
            }
        }
        prevIsOn = isOn
    }

    // Restarts whenever either flag changes; infiniteRepeatable never completes, so the loop only
    // ends when this effect is cancelled by the next change.
    LaunchedEffect(isPressed, magnetActive) {
        if (!isPressed && !magnetActive) {
            confetti.snapTo(0f)
            return@LaunchedEffect
        }
        confetti.snapTo(0f)
        confetti.animateTo(
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1400, easing = LinearEasing),
                repeatMode = androidx.compose.animation.core.RepeatMode.Restart,
            ),
        )
    }

    // Focus modifiers come before onKeyEvent so the element can hold focus and receive key events.
    val interactiveModifier = modifier
        .focusRequester(focusRequester)
        .onFocusChanged { isFocused = it.isFocused }
        .focusable(enabled = enabledState.value)
        .onKeyEvent { event ->
            val isActivateKey = event.key == Key.DirectionCenter ||
                event.key == Key.Enter ||
                event.key == Key.NumPadEnter
            // Activation happens on key-up only, and activation keys are consumed even when
            // disabled or connecting, so they never reach parents.
            if (event.type == KeyEventType.KeyUp && isActivateKey) {
                // The trigger is set before onClick so the isOn effect sees it as a click-driven
                // change.
                if (enabledState.value && !isConnectingState.value) {
                    fillTrigger = !isOnState.value
                    onClick()
                }
                true
            } else {
                false
            }
        }
        .drawBehind {
            if (isFocused) {
                // The radius is pulled in by half the stroke so the focus ring stays inside the
                // bounds instead of being cut off.
                val strokeWidthPx = 5.dp.toPx()
                drawCircle(
                    color = ThemeFontColor.color,
                    radius = (size.minDimension / 2f) - strokeWidthPx / 2f,
                    style = Stroke(width = strokeWidthPx),
                )
            }
        }
        // Keyed on enabled, so a button that turns enabled installs its gesture handler again.
        .pointerInput(enabled) {
            // A disabled button installs no gesture loop at all; pointerInput restarts when
            // enabled changes.
            if (!enabledState.value) return@pointerInput
            // The previous press's delayed release, cancelled when a new press starts.
            var releaseJob: Job? = null
            awaitEachGesture {
                // requireUnconsumed = false starts a press even if something else already consumed
                // the down event.
                val down = awaitFirstDown(requireUnconsumed = false)

                // Without this, the 200 ms release from a quick earlier tap could clear isPressed
                // in the middle of this new press.
                releaseJob?.cancel()
                isPressed = true
                tapPoint = down.position
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)

                val start = down.position
                var released = false
                while (true) {
                    val event = awaitPointerEvent()
                    // If the tracked pointer disappears from the event, the loop ends with
                    // released still false, so no click fires.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break

                    if (!change.pressed) {
                        released = true
                        break
                    }

                    // tapPoint follows the finger, so the confetti keeps starting from the current
                    // touch.
                    tapPoint = change.position

                    // Past the move threshold the key sticks to the finger, up to the max radius.
                    val drag = change.position - start
                    val dist = drag.getDistance()
                    // Only the first crossing of the 10 px threshold turns the magnet on and
                    // buzzes; moving back inside the threshold keeps it on.
                    if (!magnetActive && dist > magnetMoveThreshold) {
                        magnetActive = true
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    }
                    if (magnetActive) {
                        // The drag is scaled down to the 40 px cap, keeping its direction: a drag
                        // of (60, 80) has length 100 and becomes (24, 32).
                        magnetPos = if (dist > magnetMaxRadius) drag * (magnetMaxRadius / dist) else drag
                        // Consumed only while magnetized, so small jitters under the threshold are
                        // left to other handlers.
                        change.consume()
                    }
                }

                // The key jumps straight back to centre on release, with no spring.
                magnetActive = false
                magnetPos = Offset.Zero
                // A release counts as a click even after a long drag; only a lost pointer,
                // disabled state or connecting suppresses it.
                if (released && enabledState.value && !isConnectingState.value) {
                    fillTrigger = !isOnState.value
                    onClickState.value()
                }
                // isPressed stays true 200 ms past release so the press animation and confetti
                // stay visible briefly.
                releaseJob = scope.launch {
                    delay(200)
                    isPressed = false
                }
            }
        }

    Box(
        modifier = interactiveModifier,
        contentAlignment = Alignment.Center,
    ) {
        // Taking the larger depth means pressing an on key deepens it: off and idle gives scale 1,
        // on and idle 0.94, pressed 0.88.
        val depth = max(restDepth, pressDepth)
        val pressScale = 1f - 0.12f * depth

        Box(
            modifier = Modifier
                .size(buttonSize)
                .graphicsLayer {
                    translationX = magnetPos.x
                    translationY = magnetPos.y

                    scaleX = pressScale
                    scaleY = pressScale
                    // Reads enabled directly, so the dimming follows the current composition.
                    alpha = if (enabled) 1f else 0.4f
                }
                .clip(CircleShape)
                .drawBehind {
                    val cx = size.width / 2f
                    val cy = size.height / 2f
                    val r = size.minDimension / 2f

                    // Five stops run from a light top-left centre to a darker rim; the glass
                    // variant uses only semi-transparent white.
                    val bodyColors: List<Color> = if (isGlass) {
                        listOf(
                            Color(0x55FFFFFF),
                            Color(0x33FFFFFF),
                            Color(0x22FFFFFF),
                            Color(0x22FFFFFF),
                            Color(0x44FFFFFF),
                        )
                    } else {
                        listOf(
                            Color(0xFFF6F8FA),
                            Color(0xFFD7DCE3),
                            Color(0xFFAEB4BD),
                            Color(0xFF868C96),
                            Color(0xFF7C828C),
                        )
                    }
                    // The gradient centre sits at 35% across and 30% down and reaches 1.15 r, so
                    // the darkest stop lands just past the bottom-right rim.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = bodyColors,
                            center = Offset(size.width * 0.35f, size.height * 0.3f),
                            radius = r * 1.15f,
                        ),
                        radius = r,
                    )

                    // A white highlight orb of radius 0.6 r at the top-left, fading to transparent
                    // at its edge.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.55f),
                                Color.Transparent,
                            ),
                            center = Offset(size.width * 0.32f, size.height * 0.26f),
                            radius = r * 0.6f,
                        ),
                        radius = r * 0.6f,
                        center = Offset(size.width * 0.32f, size.height * 0.26f),
                    )

                    val outlineColor = if (isGlass) ThemeFontColor.color.copy(alpha = 0.85f) else Color(0xFF000000).copy(alpha = 0.55f)
                    // Two thin outline rings, 4 and 6 px inside the edge.
                    listOf(4f, 6f).forEach { inset ->
                        drawCircle(
                            color = outlineColor,
                            radius = r - inset,
                            style = Stroke(width = 2f),
                        )
                    }
                    // A light rim 1 px inside the clip edge.
                    drawCircle(
                        color = Color(if (isGlass) 0x88FFFFFF else 0xFFE9EDF2).copy(alpha = 0.85f),
                        radius = r - 1f,
                        style = Stroke(width = 2.5f),
                    )

                    // A dark groove at 80% of the radius with a lighter inner line; the green
                    // progress arc is drawn on it.
                    val ringR = r * 0.80f
                    val ringW = r * 0.06f
                    drawCircle(
                        color = Color.Black.copy(alpha = 0.30f),
                        radius = ringR,
                        style = Stroke(width = ringW),
                    )
                    drawCircle(
                        color = Color.White.copy(alpha = 0.40f),
                        radius = ringR - ringW * 0.4f,
                        style = Stroke(width = ringW * 0.5f),
                    )

                    // Only the last 45% of the fill shows here: fill 0.55 gives 0, fill 0.775
                    // gives 0.5, which is a 180° sweep clockwise from the top.
                    val ringFill = ((fill.value - 0.55f) / 0.45f).coerceIn(0f, 1f)
                    if (ringFill > 0f) {
                        val sweep = 360f * ringFill
                        drawArc(
                            color = Color(0xFF00C853),
                            startAngle = -90f,
                            sweepAngle = sweep,
                            useCenter = false,
                            topLeft = Offset(cx - ringR, cy - ringR),
                            size = androidx.compose.ui.geometry.Size(ringR * 2f, ringR * 2f),
                            style = Stroke(width = ringW * 0.7f, cap = StrokeCap.Round),
                        )
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // fill.value is read during composition, so this glyph recomposes on every fill frame.
            PowerGlyph(
                onFraction = fill.value,
                modifier = Modifier.size(56.dp),
            )
        }

        // The overlay exists only while pressed or dragging, matching when the confetti effect is
        // looping.
        if (isPressed || magnetActive) {
            Box(
                modifier = Modifier
                    .size(buttonSize)
                    .drawBehind {
                        // Passes the last touch point and the looping 0 to 1 progress.
                        drawLightningConfetti(tapPoint, confetti.value)
                    },
            )
        }
    }
}

/**
 * Power mark drawn with Canvas strokes: a red ring and stem on a dark
 * underlay. As the fill grows, a green stem grows from the stem's centre
 * during the first 35%, then a green ring grows outward from the bottom of
 * the ring. At 100% the glyph is fully green.
 */
@Composable
private fun PowerGlyph(
    onFraction: Float,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        androidx.compose.foundation.Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            val cx = w / 2f
            val cy = h / 2f
            // Ring radius is 34% of the shorter side and the stroke 10%, so the stroke stays
            // inside the canvas.
            val r = kotlin.math.min(w, h) * 0.34f
            val strokeW = kotlin.math.min(w, h) * 0.10f

            // The gap is 28% of the circle, centred on the top: sweep = 259.2° and startAngle =
            // -39.6°, so the open span runs from -140.4° to -39.6° around -90°.
            val gap = 0.28f
            val sweep = 360f - gap * 360f
            val startAngle = -90f + (180f * gap)

            val f = onFraction.coerceIn(0f, 1f)
            val stemCutStart = 0.35f
            // The first 35% of the fill grows the stem and the remaining 65% grows the ring: f =
            // 0.675 gives stemProgress 1 and ringProgress 0.5.
            val stemProgress = (f / stemCutStart).coerceIn(0f, 1f)
            val ringMorphStart = 0.35f
            val ringProgress = ((f - ringMorphStart) / 0.65f).coerceIn(0f, 1f)

            val red = Color(0xFFD02020)
            val green = Color(0xFF00C853)
            val darkBg = Color(0xFF3A0A0A)

            // A dark shadow copy shifted 1.5 px down-right and a light copy shifted up-left give
            // the raised look.
            drawArc(
                color = Color.Black.copy(alpha = 0.35f),
                startAngle = startAngle,
                sweepAngle = sweep,
                useCenter = false,
                topLeft = Offset(cx - r + 1.5f, cy - r + 1.5f),
                size = androidx.compose.ui.geometry.Size(r * 2f, r * 2f),
                style = Stroke(width = strokeW, cap = StrokeCap.Round),
            )
            drawArc(
                color = Color.White.copy(alpha = 0.45f),
                startAngle = startAngle,
                sweepAngle = sweep,
                useCenter = false,
                topLeft = Offset(cx - r - 1.5f, cy - r - 1.5f),
                size = androidx.compose.ui.geometry.Size(r * 2f, r * 2f),
                style = Stroke(width = strokeW, cap = StrokeCap.Round),
            )
            // The dark underlay is drawn at full stroke width, and the red and green strokes on
            // top use 62% of it, leaving a dark border.
            drawArc(
                color = darkBg,
                startAngle = startAngle,
                sweepAngle = sweep,
                useCenter = false,
                topLeft = Offset(cx - r, cy - r),
                size = androidx.compose.ui.geometry.Size(r * 2f, r * 2f),
                style = Stroke(width = strokeW, cap = StrokeCap.Round),
            )
            // The stem runs from 1.15 r above centre, past the ring's top, down to 0.05 r above
            // centre, through the gap.
            drawLine(
                color = darkBg,
                start = Offset(cx, cy - r * 1.15f),
                end = Offset(cx, cy - r * 0.05f),
                strokeWidth = strokeW,
                cap = StrokeCap.Round,
            )

            drawArc(
                color = red,
                startAngle = startAngle,
                sweepAngle = sweep,
                useCenter = false,
                topLeft = Offset(cx - r, cy - r),
                size = androidx.compose.ui.geometry.Size(r * 2f, r * 2f),
                style = Stroke(width = strokeW * 0.62f, cap = StrokeCap.Round),
            )
            drawLine(
                color = red,
                start = Offset(cx, cy - r * 1.15f),
                end = Offset(cx, cy - r * 0.05f),
                strokeWidth = strokeW * 0.62f,
                cap = StrokeCap.Round,
            )

            // The green stem grows outward from the stem's midpoint at cy - 0.6 r, reaching both
            // ends at stemProgress 1.
            if (stemProgress > 0f) {
                val fullTop = cy - r * 1.15f
                val fullBottom = cy - r * 0.05f
                val centerY = (fullTop + fullBottom) / 2f
                val halfLen = (fullBottom - fullTop) / 2f * stemProgress
                drawLine(
                    color = green,
                    start = Offset(cx, centerY - halfLen),
                    end = Offset(cx, centerY + halfLen),
                    strokeWidth = strokeW * 0.62f,
                    cap = StrokeCap.Round,
                )
            }

            if (ringProgress > 0f) {
                val sweepNow = sweep * ringProgress
                // midAngle is -39.6 + 129.6 = 90°, the bottom of the ring, so the green arc
                // spreads both ways from there toward the gap.
                val midAngle = startAngle + sweep / 2f
                drawArc(
                    color = green,
                    startAngle = midAngle - sweepNow / 2f,
                    sweepAngle = sweepNow,
                    useCenter = false,
                    topLeft = Offset(cx - r, cy - r),
                    size = androidx.compose.ui.geometry.Size(r * 2f, r * 2f),
                    style = Stroke(width = strokeW * 0.62f, cap = StrokeCap.Round),
                )
            }
        }
    }
}

/**
 * `silverPowerButtonGesture(...)` applies long-press haptic, pressed state and a drag magnet within caps; on release it springs the magnet back to zero (if it was active) and runs [onClick] after a short delay.
 */
internal suspend fun AwaitPointerEventScope.silverPowerButtonGesture(
    haptic: HapticFeedback,
    magnetMoveThreshold: Float,
    magnetMaxRadius: Float,
    scope: CoroutineScope,
    tapPoint: MutableState<Offset>,
    isPressed: MutableState<Boolean>,
    magnetActive: MutableState<Boolean>,
    magnetPos: MutableState<Offset>,
    onClick: () -> Unit,
    currentEnabled: androidx.compose.runtime.State<Boolean>,
    currentIsConnecting: androidx.compose.runtime.State<Boolean>,
    currentIsOn: androidx.compose.runtime.State<Boolean>,
    fillTrigger: MutableState<Boolean?>,
) {
    // Handles a single press, from down to up or pointer loss.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Unlike the handler inside SilverPowerButton, this does not cancel any earlier delayed work
    // and does not consume drag changes.
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    tapPoint.value = down.position
    isPressed.value = true
    val start = down.position
    var magnetized = false
    while (true) {
        val event = awaitPointerEvent()
        // A lost pointer and a lift both end the loop, and in both cases the click path below
        // runs.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        val raw = change.position - start
        // The same Euclidean length as Offset.getDistance.
        val dist = hypot(raw.x, raw.y)
        if (!magnetized && dist > magnetMoveThreshold) {
            magnetized = true
            magnetActive.value = true
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        }
        if (magnetized) {
            magnetPos.value = if (dist > magnetMaxRadius) {
                raw * (magnetMaxRadius / dist)
            } else {
                raw
            }
        }
    }
    // isPressed clears at once here, with no 200 ms hold.
    isPressed.value = false
    if (magnetized) {
        magnetActive.value = false
        // The spring's 0.5 damping overshoots, so t passes 1 and lerp carries the key slightly
        // past centre before it settles.
        val catchFrom = magnetPos.value
        scope.launch {
            animate(0f, 1f, animationSpec = spring(dampingRatio = 0.5f, stiffness = 180f)) { t, _ ->
                magnetPos.value = lerp(catchFrom, Offset.Zero, t)
            }
            // Snaps to exact zero, since the spring's final frame may not land there exactly.
            magnetPos.value = Offset.Zero
            delay(30L)
            // The states are read after the delays, so a button disabled or set to connecting in
            // that time does not fire.
            if (currentEnabled.value && !currentIsConnecting.value) {
                fillTrigger.value = !currentIsOn.value
                onClick()
            }
        }
    } else {
        // Two delays add up to 230 ms before the click when the magnet never engaged.
        scope.launch {
            delay(200L)
            delay(30L)
            if (currentEnabled.value && !currentIsConnecting.value) {
                fillTrigger.value = !currentIsOn.value
                onClick()
            }
        }
    }
}
