package com.fenlezo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlezo.ui.theme.ThemeFontColor

private val SilverLight = Color(0xFFFFFFFF)
private val SilverBorder = Color(0xFFE9EDF2)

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
    // This scope is handed to the gesture handler so it can launch work outside the pointer input
    // block.
    val scope = rememberCoroutineScope()
    val fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium
    val shape = RoundedCornerShape(8.dp)

    // KEY: State for press + animation
    val isPressed = remember { mutableStateOf(false) }
    // Progress 0 is the resting plate and 1 is fully squished; the release spring can overshoot
    // below 0.
    val animProgress = remember { Animatable(0f) }

    // KEY: Animate squish on press
    LaunchedEffect(isPressed.value) {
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
            // awaitEachGesture runs the press handling again for every new gesture, so the press
            // state is set up fresh on each touch.
            awaitEachGesture { pressGesture(haptic, scope, isPressed, onClick) }
        },
        contentAlignment = Alignment.Center
    ) {
        Box(
            Modifier
                .graphicsLayer {
                    // Reading the animated value inside graphicsLayer updates only the layer on
                    // each frame, without recomposing the button.
                    val p = animProgress.value
                    // Squish: scaleX +5%, scaleY -15%
                    scaleX = 1f + 0.05f * p
                    // At p = 1 the plate is 1.05 wide and 0.85 tall. With damping 0.45 the spring
                    // overshoots to negative p, so the plate briefly turns narrower and taller
                    // before settling.
                    scaleY = 1f - 0.15f * p
                }
                .fillMaxWidth()
                .clip(shape)
                .border(1.dp, SilverBorder.copy(alpha = 0.7f), shape)
                .drawBehind {
                    val w = size.width; val h = size.height
                    // KEY: the plate draws its own background — the silver colors live here.
                    // 1. Beveled slab texture: corner-to-corner gradient.
                    drawRect(Brush.linearGradient(SilverColors, start = Offset.Zero, end = Offset(w, h)))
                    // 2. Highlight/shadow bevel: light top, dark bottom
                    drawRect(Brush.verticalGradient(
                        listOf(Color(0x55FFFFFF), Color(0x00FFFFFF), Color(0x22000000)),
                        startY = 0f, endY = h))
                }
                // Inner padding around the text.
                .padding(horizontal = 8.dp, vertical = 3.dp),
            contentAlignment = Alignment.Center
        ) {
            // Only the numeric part of fontSize is passed on, so the unit is dropped here.
            AutoFitEngravedSilver(text, fontSize.value, ThemeFontColor.color, SilverLight, fontWeight)
        }
    }
}
