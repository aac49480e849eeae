package com.fenlezo.ui.components

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.fenlezo.data.SplitTunnelConfig

/**
 * Drawn at 0.8 alpha on the track border and at full opacity around the knob.
 */
val SilverBorder = Color(0xFFE9EDF2)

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
    // The knob (32dp) is smaller than the track (40dp), leaving a 4dp band above and below when
    // centred vertically.
    val trackH = 40.dp
    val knobSize = 32.dp

    // Map the discrete AppRoute to a knob fraction. VPN at the start of
    // the track, DIRECT at the far end, RECOMMENDED in the middle — that
    // way the knob position communicates "how far from the protected VPN
    // are we?" intuitively without the user having to parse labels.
    val currentValue by rememberUpdatedState(value)
    // The when has no else branch, so adding an AppRoute constant fails to compile until it gets a
    // position here.
    val targetFrac = when (value) {
        SplitTunnelConfig.AppRoute.VPN -> 0f
        SplitTunnelConfig.AppRoute.RECOMMENDED -> 0.5f
        SplitTunnelConfig.AppRoute.DIRECT -> 1f
    }

    // Damping below 1 lets the knob overshoot slightly before settling. The animation target
    // follows value, so the knob moves only after the caller feeds the new route back.
    val animatedFrac by animateFloatAsState(
        targetValue = targetFrac,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 700f),
        label = "sliderFrac"
    )

    // Pre-compute the knob icon bitmap once per icon.
    val iconBitmap = remember(knobIcon) {
        // Rasterised at 64px, then shown at 24dp; remember keys on the Drawable instance, so a new
        // instance re-rasterises even if it draws the same.
        knobIcon?.toBitmap(64, 64, Bitmap.Config.ARGB_8888)
    }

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
                        colors = SilverColors,
                        start = Offset.Zero,
                        end = Offset(size.width, size.height)
                    )
                )
                // Drawn after the diagonal fill so the vertical highlight and shade lie over it.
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
                    var gestureActive = true

                    // Wait for first down.
                    awaitFirstDown()

                    while (gestureActive) {
                        val event = awaitPointerEvent()

                        // Two-finger check: if a second pointer lands, give
                        // up. This avoids conflicts with scroll gestures
                        // that may start with one finger but extend to two.
                        if (event.changes.count { it.pressed } >= 2) {
                            gestureActive = false
                            break
                        }

                        for (change in event.changes) {
                            when {
                                // Only moves count: the initial down is consumed by awaitFirstDown
                                // and never reaches this branch, so a tap without movement leaves
                                // the route unchanged.
                                change.pressed && change.previousPressed -> {
                                    // Drag — map the pointer onto one of three zones.
                                    val frac = (change.position.x / size.width).coerceIn(0f, 1f)
                                    val newRoute = when {
                                        frac < 1f / 3f -> SplitTunnelConfig.AppRoute.VPN
                                        frac < 2f / 3f -> SplitTunnelConfig.AppRoute.RECOMMENDED
                                        else -> SplitTunnelConfig.AppRoute.DIRECT
                                    }
                                    // Compares against currentValue, not the captured value:
                                    // pointerInput(Unit) never restarts, so value seen here would
                                    // stay the first one. Only a zone change fires haptics and
                                    // onChange, so holding still inside a zone calls onChange at
                                    // most once per crossing.
                                    if (newRoute != currentValue) {
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        // The change is consumed only when the route changes, so
                                        // parents see unconsumed moves while the finger stays
                                        // within one zone.
                                        change.consume()
                                        onChange(newRoute)
                                    }
                                }
                                // Any lifted pointer ends the loop after the current event's
                                // changes are processed; awaitEachGesture then waits for the next
                                // first down.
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
            // Travel is the track width minus the knob, so at fraction 1 the knob's right edge
            // meets the track end. With a 200dp track: 0 → 0dp, 0.5 → 84dp, 1 → 168dp.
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
                    // contentDescription is null, so the icon carries no accessibility label.
                    Image(
                        bitmap = iconBitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp)
                    )
                } else {
                    // A small dark dot is drawn when knobIcon is null, so the knob is never blank.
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
