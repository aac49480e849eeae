/*
 * Draws the silver, engraved-look controls of a settings screen: text plates, a three-position
 * route slider with an app-icon knob, squishing plate and close buttons, a title strip with a
 * close mark, and a per-app row that pairs a label with a slider. Most plates share one two-layer
 * fill: a diagonal gradient over silverColors, topped by a vertical light-to-dark sheen. All text
 * goes through AutoFitEngravedSilver, which picks a font size that fits one line and stacks a
 * light copy 1 dp under the main copy. Each button keeps a press flag in state, and a
 * LaunchedEffect keyed on that flag animates a 0-to-1 progress that a graphicsLayer turns into a
 * squish. AppRouteRow loads the app icon on the IO dispatcher and passes the route and its
 * callback straight to SilverTriSlider, which holds no route of its own and reports new routes
 * through onChange.
 */
package com.fenlezo.ui.components

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import com.fenlezo.data.SplitTunnelConfig
import com.fenlezo.ui.theme.AppThemeState
import com.fenlezo.ui.theme.ThemeFontColor
import com.fenlezo.ui.theme.UiTheme
import kotlinx.coroutines.launch

/**
 * Five colour stops for the diagonal metal gradient, drawn from top-left to bottom-right behind
 * the silver plates, the slider track, the plate button and the title strip.
 */
val silverColors = listOf(
    Color(0xFF7C828C), Color(0xFFD7DCE3), Color(0xFFF6F8FA), Color(0xFFAEB4BD), Color(0xFF868C96)
)
/**
 * Frame colour for silver plates. Each user sets its own alpha: 0.7 for plates and the title
 * strip, 0.8 for the slider track, and full opacity for the knob.
 */
val SilverBorder = Color(0xFFE9EDF2)
val silverEngrave = Color(0xFF2A2F36)
/**
 * Default colour of the lighter copy that AutoFitEngravedSilver draws 1 dp lower, at 0.9 alpha.
 */
val SilverLight = Color.White

/**
 * Shows text through AutoFitEngravedSilver. With onPlate, the text sits on a clipped, framed plate
 * whose fill depends on the theme. fillWidth stretches it, and onClick makes it clickable. The
 * clickable modifier comes after the plate padding, so taps in the 8 dp by 3 dp margin are outside
 * its bounds.
 */
@Composable
fun EngravedText(
    text: String,
    fontSize: TextUnit,
    engrave: Color = ThemeFontColor.color,
    light: Color = SilverLight,
    bold: Boolean = false,
    modifier: Modifier = Modifier,
    onPlate: Boolean = true,
    onClick: (() -> Unit)? = null,
    fillWidth: Boolean = false,
) {
    val weight = if (bold) FontWeight.Bold else FontWeight.Medium
    val plate = RoundedCornerShape(8.dp)
    // Read the theme revision so this recomposes on theme changes.
    @Suppress("UNUSED_EXPRESSION") AppThemeState.revision
    // The theme is read after revision, so a theme switch recomposes here and re-picks both the
    // border colour and the fill.
    val glass = AppThemeState.theme == UiTheme.GLASS
    // Theme accent colour, used for the glass border.
    val accent = ThemeFontColor.color
    // The order is the caller's modifier, then width, then plate (clip, border, fill, padding),
    // then click. The fill is therefore clipped to the rounded plate.
    Box(
        modifier.then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
            .then(
                if (onPlate) Modifier
                    .clip(plate)
                    // Glass: an accent-coloured frame; otherwise a silver one.
                    .border(
                        1.dp,
                        if (glass) accent.copy(alpha = 0.75f) else SilverBorder.copy(alpha = 0.7f),
                        plate,
                    )
                    .drawBehind(remember<DrawScope.() -> Unit>(glass) {
                        {
                            // This block runs in a lambda remembered with glass as its only key.
                            // It is rebuilt only when glass flips, because every colour inside it
                            // is a constant.
                            if (glass) {
                                // Glass: a translucent white-to-dark sheen.
                                drawRect(brush = Brush.verticalGradient(listOf(Color(0x33FFFFFF), Color(0x14FFFFFF), Color(0x33000000)), 0f, size.height))
                            } else {
                                // Silver: a diagonal metal gradient with a vertical highlight on top.
                                drawRect(brush = Brush.linearGradient(silverColors, Offset(0f, 0f), Offset(size.width, size.height)))
                                // The sheen over the metal goes from 0x55 white at the top, to
                                // clear at mid-height, to 0x22 black at the bottom, which gives
                                // the bevel.
                                drawRect(brush = Brush.verticalGradient(listOf(Color(0x55FFFFFF), Color(0x00FFFFFF), Color(0x22000000)), 0f, size.height))
                            }
                        }
                    })
                    .padding(horizontal = 8.dp, vertical = 3.dp)
                else Modifier
            )
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // Only the numeric part of fontSize is passed on, and AutoFitEngravedSilver applies it as
        // sp.
        AutoFitEngravedSilver(
            text = text,
            baseFontSize = fontSize.value,
            engrave = engrave,
            light = light,
            weight = weight
        )
    }
}

/**
 * Split-tunnel slider: a single capsule track with
 * the knob sliding along it. Discrete 3-step snapping (VPN → Recommended
 * → Direct) with a subtle spring animation between positions.
 */
@Composable
fun SilverTriSlider(
    value: SplitTunnelConfig.AppRoute,
    onChange: (SplitTunnelConfig.AppRoute) -> Unit,
    modifier: Modifier = Modifier,
    knobIcon: Drawable? = null
) {
    val haptic = LocalHapticFeedback.current
    // With a 40 dp track and a 32 dp knob centred vertically, there is a 4 dp gap above and below
    // the knob.
    val trackH = 40.dp
    val knobSize = 32.dp

    // Map the discrete AppRoute to a knob fraction. VPN at the start of
    // the track, DIRECT at the far end, RECOMMENDED in the middle — that
    // way the knob position communicates "how far from the protected VPN
    // are we?" intuitively without the user having to parse labels.
    val currentValue by rememberUpdatedState(value)
    val targetFrac = when (value) {
        SplitTunnelConfig.AppRoute.VPN -> 0f
        SplitTunnelConfig.AppRoute.RECOMMENDED -> 0.5f
        SplitTunnelConfig.AppRoute.DIRECT -> 1f
    }

    // A damping ratio of 0.6 is below 1, so the knob overshoots its target slightly before
    // settling. If value changes mid-animation, the spring continues from the knob's current
    // position.
    val animatedFrac by animateFloatAsState(
        targetValue = targetFrac,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 700f),
        label = "sliderFrac"
    )

    // Pre-compute the knob icon bitmap once per icon.
    val iconBitmap = remember(knobIcon) {
        // The icon is rasterised once per Drawable instance at 64×64 and drawn at 24 dp. A null
        // icon gives a null bitmap, so the knob shows the fallback dot.
        knobIcon?.toBitmap(64, 64, Bitmap.Config.ARGB_8888)
    }

    // The track clips to a capsule (50 percent corners) before drawing, so the gradient and the
    // knob are cut to the rounded ends.
    Box(
        modifier = modifier
            .height(trackH)
            .clip(RoundedCornerShape(50))
            .border(1.dp, SilverBorder.copy(alpha = 0.8f), RoundedCornerShape(50))
            .drawBehind {
                // Track fill: diagonal silver gradient with a glossy
                // vertical overlay on top.
                drawRect(
                    brush = Brush.linearGradient(
                        colors = silverColors,
                        start = Offset.Zero,
                        end = Offset(size.width, size.height)
                    )
                )
                // This is the same light-top, dark-bottom sheen the plates use, laid over the
                // metal gradient.
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0x55FFFFFF),
                            Color(0x00FFFFFF),
                            Color(0x22000000)
                        ),
                        startY = 0f,
                        endY = size.height
                    )
                )
            }
            .pointerInput(Unit) {
                // Single-touch drag ONLY — two concurrent pointers
                // abandon the gesture so the parent Column VerticalScroller
                // can take over unobstructed.
                awaitEachGesture {
                    // This flag ends the loop when every tracked pointer has lifted or when a
                    // second finger appears.
                    var gestureActive = true

                    // Wait for first down.
                    awaitFirstDown()

                    // The first down is never mapped to a zone. Only later events where the
                    // pointer was and still is pressed choose a route, so a tap without movement
                    // leaves the route unchanged.
                    while (gestureActive) {
                        val event = awaitPointerEvent()

                        // Two-finger check: if a second pointer lands, give
                        // up. This avoids conflicts with scroll gestures
                        // that may start with one finger but extend to two.
                        if (event.changes.count { it.pressed } >= 2) {
                            gestureActive = false
                            // Breaking ends this gesture. awaitEachGesture then waits until all
                            // pointers are up before starting again, so lifting the second finger
                            // does not resume the drag.
                            break
                        }

                        for (change in event.changes) {
                            when {
                                change.pressed && change.previousPressed -> {
                                    // Drag — map the pointer onto one of three zones.
                                    val frac = (change.position.x / size.width).coerceIn(0f, 1f)
                                    // With a 300 px track, x = 90 gives frac 0.3, which is VPN. x
                                    // = 150 gives 0.5, which is RECOMMENDED. x = 250 gives about
                                    // 0.83, which is DIRECT. Positions off either end are clamped
                                    // to 0 or 1 first.
                                    val newRoute = when {
                                        frac < 1f / 3f -> SplitTunnelConfig.AppRoute.VPN
                                        frac < 2f / 3f -> SplitTunnelConfig.AppRoute.RECOMMENDED
                                        else -> SplitTunnelConfig.AppRoute.DIRECT
                                    }
                                    // pointerInput(Unit) never restarts, so the handler reads the
                                    // latest route through rememberUpdatedState rather than the
                                    // value from first composition. Comparing against it means
                                    // haptics and onChange fire once per zone crossing, not on
                                    // every move. The knob itself moves only when the caller
                                    // passes the new value back.
                                    if (newRoute != currentValue) {
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        // Only moves that cross into a new zone are consumed.
                                        // Moves within one zone stay unconsumed for the parent to
                                        // see.
                                        change.consume()
                                        onChange(newRoute)
                                    }
                                }
                                // Any lifted pointer ends the gesture, even while another is still
                                // down.
                                !change.pressed -> {
                                    // Pointer up — gesture ends.
                                    gestureActive = false
                                }
                            }
                        }
                    }
                }
            }
    ) {
        // Knob is drawn on top of the track.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize()
        ) {
            val trackW = maxWidth
            // The knob travels across the track width minus its own width. For a 200 dp track,
            // frac 0.5 gives an 84 dp offset and frac 1 gives 168 dp, which puts the knob's right
            // edge at the track end.
            val knobOffset = (trackW - knobSize) * animatedFrac

            // Knob circle — glossy silver gradient, silver 1dp border.
            Box(
                modifier = Modifier
                    .offset(x = knobOffset)
                    .align(Alignment.CenterStart)
                    .size(knobSize)
                    .clip(RoundedCornerShape(50))
                    .border(1.dp, SilverBorder, RoundedCornerShape(50))
                    .drawBehind {
                        drawRect(
                            brush = Brush.linearGradient(
                                colors = listOf(
                                    Color(0xFFFFFFFF),
                                    Color(0xFFE7EAEF),
                                    Color(0xFFB9BEC7)
                                ),
                                start = Offset.Zero,
                                end = Offset(size.width, size.height)
                            )
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                // Icon inside the knob
                if (iconBitmap != null) {
                    Image(
                        bitmap = iconBitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp)
                    )
                } else {
                    // When no icon bitmap exists, a 10 dp dark-silver dot marks the knob centre.
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .clip(RoundedCornerShape(50))
                            .drawBehind {
                                drawRect(
                                    brush = Brush.linearGradient(
                                        colors = listOf(
                                            Color(0xFF9AA0A8),
                                            Color(0xFF5C626B)
                                        ),
                                        start = Offset.Zero,
                                        end = Offset(size.width, size.height)
                                    )
                                )
                            }
                    )
                }
            }
        }
    }
}

/**
 * Engraved silver plate button.
 * The plate squishes while pressed and springs back on release;
 * the text is drawn engraved on the plate.
 */
@Composable
fun EngravedPlateButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 12.sp,
    bold: Boolean = true
) {
    // KEY: Haptic + Animation
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium
    val shape = RoundedCornerShape(8.dp)

    // KEY: State for press + animation
    val isPressed = remember { mutableStateOf(false) }
    // Squish progress: 0 at rest, 1 fully pressed.
    val animProgress = remember { Animatable(0f) }

    // KEY: Animate squish on press
    LaunchedEffect(isPressed.value) {
        // Each change of isPressed cancels the running animation and starts a new one from the
        // current progress. A press during the bounce-back therefore resumes from mid-way, not
        // from 0.
        if (isPressed.value) {
            // Quick press-in (50ms)
            animProgress.animateTo(1f, tween(50))
        } else {
            // Classic rubber elastic animation
            animProgress.animateTo(0f, spring(dampingRatio = 0.45f, stiffness = 280f))
        }
    }

    Box(
        modifier.pointerInput(Unit) {
            // Each gesture is handed to pressGesture with the haptic handle, the scope, the press
            // state and onClick. The squish reacts only through writes to isPressed.
            awaitEachGesture { pressGesture(haptic, scope, isPressed, onClick) }
        },
        contentAlignment = Alignment.Center
    ) {
        Box(
            Modifier
                .graphicsLayer {
                    // Progress is read inside the layer block, so each animation frame updates
                    // only the layer, not the composition. At p = 1 the plate is 1.05 wide and
                    // 0.85 tall.
                    val p = animProgress.value
                    // Squish: scaleX +5%, scaleY -15%
                    scaleX = 1f + 0.05f * p
                    scaleY = 1f - 0.15f * p
                }
                .fillMaxWidth()
                .clip(shape)
                .border(1.dp, SilverBorder.copy(alpha = 0.7f), shape)
                .drawBehind {
                    val w = size.width; val h = size.height
                    // KEY: the plate draws its own background — the silver colors live here.
                    // 1. Beveled slab texture: corner-to-corner gradient.
                    drawRect(Brush.linearGradient(silverColors, start = Offset.Zero, end = Offset(w, h)))
                    // 2. Highlight/shadow bevel: light top, dark bottom
                    drawRect(Brush.verticalGradient(
                        listOf(Color(0x55FFFFFF), Color(0x00FFFFFF), Color(0x22000000)),
                        startY = 0f, endY = h))
                }
                // Inner padding around the text.
                .padding(horizontal = 8.dp, vertical = 3.dp),
            contentAlignment = Alignment.Center
        ) {
            // The label uses the theme font colour as the engrave colour and SilverLight for the
            // offset copy.
            AutoFitEngravedSilver(text, fontSize.value, ThemeFontColor.color, SilverLight, fontWeight)
        }
    }
}

/** Engraved label whose font size shrinks (down to 7 sp) so one line fits the available width. */
@Composable
private fun AutoFitEngravedSilver(
    text: String,
    baseFontSize: Float,
    engrave: Color,
    light: Color,
    weight: FontWeight,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The available width is converted to pixels, so it can be compared with the measured text
        // width.
        val availPx = with(LocalDensity.current) { maxWidth.toPx() }
        val measurer = rememberTextMeasurer()
        // The size is recomputed only when the text, the available width or the base size changes.
        val fontSize =
            remember(text, availPx, baseFontSize) {
                var size0 = baseFontSize
                // Zero width or empty text keeps the base size. This also avoids dividing by a
                // zero measured width.
                if (availPx > 0f && text.isNotEmpty()) {
                    val w0 = measurer.measure(
                        text = text,
                        style = TextStyle(fontWeight = weight),
                        softWrap = false,
                        maxLines = 1,
                    ).size.width.toFloat()
                    // Example: base 14, 200 px available and a 280 px measured width give 14 × 200
                    // / 280 = 10. A 100 px width would give 28, which is capped back to 14, and a
                    // tiny ratio is raised to 7. The base size must be at least 7, or coerceIn
                    // throws.
                    if (w0 > 0f) size0 = (baseFontSize * (availPx / w0)).coerceIn(7f, baseFontSize)
                }
                size0
            }
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Light copy shifted down by 1 dp gives the engraved look.
            Text(
                text = text,
                modifier = Modifier.offset(y = 1.dp),
                color = light.copy(alpha = 0.9f),
                fontSize = fontSize.sp,
                fontWeight = weight,
                softWrap = false,
                maxLines = 1,
            )
            // The main copy is declared second, so it draws over the lighter one, leaving the
            // light copy showing 1 dp below as the engraving edge.
            Text(
                text = text,
                color = engrave,
                fontSize = fontSize.sp,
                fontWeight = weight,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

// The composable close button that shrinks slightly when pressed and handles taps and the
// Enter and centre keys.

@Composable
fun SilverCloseButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    buttonSize: Dp = 34.dp,
) {
    val haptic      = LocalHapticFeedback.current
    val scope       = rememberCoroutineScope()
    val isPressed   = remember { mutableStateOf(false) }
    // Squish progress, 0 at rest and 1 pressed, read only by buttonSquishLayer.
    val squish      = remember { Animatable(0f) }

    LaunchedEffect(isPressed.value) {
        if (isPressed.value) {
            // Press in — quick 50 ms compression.
            squish.animateTo(1f, tween(50))
        } else {
            // Release — underdamped spring gives a bounce-back.
            squish.animateTo(0f, spring(0.45f, 280f))
        }
    }

    // This handler acts only on key up for the centre, Enter and numpad Enter keys, so a held key
    // fires once. It returns true to mark those keys handled and false for all others.
    val onKeyEvent = remember(onClick) {
        { ev: KeyEvent ->
            if (ev.type == KeyEventType.KeyUp &&
                (ev.key == Key.DirectionCenter || ev.key == Key.Enter || ev.key == Key.NumPadEnter)
            ) {
                onClick()
                true
            } else false
        }
    }

    // This is remembered with haptic, scope and onClick as keys. It vibrates on the down, not on
    // the click, and clicks only when the release is not cancelled.
    val pressGesture: suspend PointerInputScope.() -> Unit = remember(haptic, scope, onClick) {
        {
            awaitEachGesture {
                awaitFirstDown()
                isPressed.value = true
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                // This returns null when the gesture is cancelled, for example when the pointer is
                // consumed elsewhere or leaves the bounds. In that case the squish springs back
                // but onClick is not called.
                val up = waitForUpOrCancellation()
                isPressed.value = false
                if (up != null) {
                    up.consume()
                    // onClick runs in a coroutine on the composition's scope rather than directly
                    // inside the gesture block.
                    scope.launch { onClick() }
                }
            }
        }
    }
    // Only the Animatable is read here, so the layer updates per frame without recomposing. At t =
    // 1 the button is 1.05 wide and 0.85 tall.
    val buttonSquishLayer: GraphicsLayerScope.() -> Unit = remember(squish) {
        {
            // Volume preservation: compress Y, expand X — same physics as pressing a
            // solid object into a deformable surface. 0.15 Y-shrink is the ceiling.
            val t = squish.value
            scaleX = 1f + (0.05f * t)
            scaleY = 1f - (0.15f * t)
        }
    }

    // focusable makes the box a focus target for the key handler. The pointer gesture and the keys
    // lead to the same onClick.
    Box(
        modifier = modifier
            .size(buttonSize)
            .focusable()
            .onKeyEvent(onKeyEvent)
            .pointerInput(Unit, pressGesture),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(buttonSquishLayer),
            contentAlignment = Alignment.Center,
        ) {
            // The lighter red mark sits 1 dp lower, and the dark red mark is declared after it, so
            // it draws on top.
            Box(contentAlignment = Alignment.Center) {
                // Shadow label
                Text(
                    text = "✕",
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFFFF5A5A).copy(alpha = 0.9f),
                    modifier = Modifier.offset(y = 1.dp),
                )

                // Real label — body colour, draws on top in the 3D stack.
                Text(
                    text = "✕",
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF8B0000),
                )
            }
        }
    }
}

// ── Engraved title strip: title centered on a silver plate, ✕ close on the right ─
// Pressing the ✕ squishes it (tween 50ms down, spring(0.45, 280) back up).
@Composable
fun EngravedTitleWithClose(
    text: String,
    onClose: () -> Unit,
    fontSize: TextUnit = 18.sp,
    modifier: Modifier = Modifier,
) {
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val shape = RoundedCornerShape(8.dp)
    // Press state of the ✕ and the squish progress it drives (0 = rest, 1 = pressed).
    var isPressed by remember { mutableStateOf(false) }
    val squish = remember { Animatable(0f) }
    LaunchedEffect(isPressed) {
        if (isPressed) squish.animateTo(1f, tween(durationMillis = 50))
        else squish.animateTo(0f, spring(dampingRatio = 0.45f, stiffness = 280f))
    }

    // The strip draws its own silver fill inside the clip, then pads its content by 10 dp by 4 dp.
    Box(
        modifier = modifier
            .clip(shape)
            .border(1.dp, SilverBorder.copy(alpha = 0.7f), shape)
            .drawBehind {
                val w = size.width
                val h = size.height
                // Diagonal silver base, then a vertical shimmer overlay
                val silver = Brush.linearGradient(
                    colors = silverColors,
                    start = Offset(0f, 0f),
                    end = Offset(w, h),
                )
                drawRect(brush = silver)
                val shimmer = Brush.verticalGradient(
                    colors = listOf(Color(0x55FFFFFF), Color(0x00FFFFFF), Color(0x22000000)),
                    startY = 0f,
                    endY = h,
                )
                drawRect(brush = shimmer)
            }
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Title is padded on both sides so it stays centered clear of the ✕
            val titlePad = 40.dp
            // The 40 dp on each side keeps the title centred while leaving room for the ✕. For a
            // 280 dp content width, the title gets 200 dp to fit into.
            Box(
                modifier = Modifier.fillMaxWidth().padding(horizontal = titlePad),
                contentAlignment = Alignment.Center,
            ) {
                AutoFitEngravedSilver(text, fontSize.value, ThemeFontColor.color, SilverLight, FontWeight.Bold)
            }
            // ✕ close button with squish on press
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .pointerInput(Unit) {
                        awaitEachGesture {   // a release inside the bounds closes
                            // requireUnconsumed = false lets the ✕ register a down even if another
                            // handler has already consumed it.
                            val down = awaitFirstDown(requireUnconsumed = false)
                            isPressed = true
                            val release = waitForUpOrCancellation()
                            isPressed = false
                            if (release != null) {
                                release.consume()
                                // Both the press and the release must lie within the ✕ box's own
                                // bounds. For a 40 by 30 px box, a release at x = 45 or y = -2
                                // does not close.
                                if (down.position.x >= 0f && down.position.y >= 0f &&
                                    release.position.x >= 0f &&
                                    release.position.y >= 0f &&
                                    down.position.x <= size.width.toFloat() &&
                                    down.position.y <= size.height.toFloat() &&
                                    release.position.x <= size.width.toFloat() &&
                                    release.position.y <= size.height.toFloat()
                                ) {
                                    // The confirm haptic fires only when the close is accepted,
                                    // never on the press itself.
                                    performConstrainedHaptic(
                                        ModalHapticScenario.IO_INTERFACE_ACTION_CONFIRM,
                                        haptic = haptic,
                                    )
                                    onClose()
                                }
                            }
                        }
                    }
                    .graphicsLayer {
                        // This is the same squish as the other buttons: at p = 1 the ✕ is 1.05
                        // wide and 0.85 tall.
                        val p = squish.value
                        scaleX = 1f + p * 0.05f
                        scaleY = 1f - p * 0.15f
                    }
                    .padding(horizontal = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // This is the same two-tone ✕ as SilverCloseButton, but at 20 sp.
                    Text("\u2715", fontSize = 20.sp, fontWeight = FontWeight.Bold,
                        color = Color(0xFFFF5A5A).copy(alpha = 0.9f), modifier = Modifier.offset(y = 1.dp))   // lighter copy shifted down
                    Text("\u2715", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color(0xFF8B0000))
                }
            }
        }
    }
}

@Composable
fun AppRouteRow(
    appName: String,
    packageName: String,
    value: SplitTunnelConfig.AppRoute,
    onChange: (SplitTunnelConfig.AppRoute) -> Unit,
) {
    val context = LocalContext.current
    // The state is remembered per packageName, so a new package starts again at null and the knob
    // shows the dot until its icon loads.
    val icon = remember(packageName) { mutableStateOf<Drawable?>(null) }
    // Load the app icon off the main thread; it becomes the slider knob.
    LaunchedEffect(packageName) {
        // A change of packageName cancels any earlier load before it can write. The lookup runs on
        // the IO dispatcher and the result is stored back on the effect's context.
        icon.value = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            try {
                context.packageManager.getApplicationIcon(packageName)
            } catch (e: Exception) {
                // Any failure of the lookup, such as an unknown package, leaves the knob on its
                // fallback dot.
                null
            }
        }
    }

    // Label on top, slider centered between equal spacers below.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalAlignment =
            Alignment.CenterHorizontally
    ) {
        // The app name is a bold 14 sp plate that shrinks to fit when the name is too long.
        EngravedText(appName, fontSize = 14.sp, bold = true)
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            // With weights of 0.5, 2 and 0.5, the slider takes two-thirds of the row. For 280 dp
            // after padding, that is about 187 dp, with roughly 47 dp on each side.
            Spacer(Modifier.weight(0.5f))
            SilverTriSlider(
                value = value,
                onChange = onChange,
                modifier = Modifier
                    .weight(2f)
                    .fillMaxWidth(),
                knobIcon = icon.value
            )
            Spacer(Modifier.weight(0.5f))
        }
    }
}
