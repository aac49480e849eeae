package com.fenlezo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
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

private val SilverBorder = Color(0xFFE9EDF2)  // Polished silver border

// ── Engraved (raised relief) text ────────────────────────────────────────────
private val SilverLight = Color(0xFFFFFFFF)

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
    // Keyed on isPressed, so each press change cancels the running animation and starts the
    // opposite one from the current squish value.
    LaunchedEffect(isPressed) {
        if (isPressed) squish.animateTo(1f, tween(durationMillis = 50))
        else squish.animateTo(0f, spring(dampingRatio = 0.45f, stiffness = 280f))
    }

    // clip comes before border and drawBehind so the gradients stay inside the 8dp rounded
    // corners.
    Box(
        modifier = modifier
            .clip(shape)
            .border(1.dp, SilverBorder.copy(alpha = 0.7f), shape)
            .drawBehind {
                val w = size.width
                val h = size.height
                // Diagonal silver base, then a vertical shimmer overlay
                val silver = Brush.linearGradient(
                    colors = SilverColors,
                    start = Offset(0f, 0f),
                    end = Offset(w, h),
                )
                // The diagonal base fills the whole strip; the shimmer drawn after it lightens the
                // top and darkens the bottom.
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
            Box(
                modifier = Modifier.fillMaxWidth().padding(horizontal = titlePad),
                contentAlignment = Alignment.Center,
            ) {
                // fontSize is passed as its raw sp value.
                AutoFitEngravedSilver(text, fontSize.value, ThemeFontColor.color, SilverLight, FontWeight.Bold)
            }
            // ✕ close button with squish on press
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .pointerInput(Unit) {
                        awaitEachGesture {   // a release inside the bounds closes
                            // requireUnconsumed = false lets the press register even if another
                            // handler already consumed the down event.
                            val down = awaitFirstDown(requireUnconsumed = false)
                            // Setting isPressed restarts the LaunchedEffect, so a release during
                            // the 50ms tween cancels it and springs back from the partial value.
                            isPressed = true
                            val release = waitForUpOrCancellation()
                            isPressed = false
                            // A null release means the gesture was cancelled, for example by a
                            // parent scrolling; the squish still springs back but onClose is not
                            // called.
                            if (release != null) {
                                // The release is consumed whether or not it lands inside, so
                                // handlers below do not also act on it.
                                release.consume()
                                // Both down and release must fall inside the button's own bounds
                                // (0..size on each axis), so a press that slides off before
                                // lifting does not close.
                                if (down.position.x >= 0f && down.position.y >= 0f &&
                                    release.position.x >= 0f &&
                                    release.position.y >= 0f &&
                                    down.position.x <= size.width.toFloat() &&
                                    down.position.y <= size.height.toFloat() &&
                                    release.position.x <= size.width.toFloat() &&
                                    release.position.y <= size.height.toFloat()
                                ) {
                                    // Haptic runs before onClose so feedback fires even if closing
                                    // removes this composable.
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
                        val p = squish.value
                        // At full squish (p = 1) the ✕ is 105% wide and 85% tall; the spring's
                        // 0.45 damping lets p overshoot 0 briefly, giving a small bounce past
                        // rest.
                        scaleX = 1f + p * 0.05f
                        scaleY = 1f - p * 0.15f
                    }
                    .padding(horizontal = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // Drawn first so it sits behind the dark ✕ and shows as a 1dp highlight edge
                    // below it.
                    Text("\u2715", fontSize = 20.sp, fontWeight = FontWeight.Bold,
                        color = Color(0xFFFF5A5A).copy(alpha = 0.9f), modifier = Modifier.offset(y = 1.dp))   // lighter copy shifted down
                    Text("\u2715", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color(0xFF8B0000))
                }
            }
        }
    }
}
