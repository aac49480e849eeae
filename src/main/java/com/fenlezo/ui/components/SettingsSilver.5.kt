package com.fenlezo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// This file holds part of the SettingsSilverKt class: the composable close button
// that shrinks slightly when pressed and handles taps and the Enter and centre keys.

@Composable
fun SilverCloseButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    buttonSize: Dp = 34.dp,
) {
    val haptic      = LocalHapticFeedback.current
    val scope       = rememberCoroutineScope()
    val isPressed   = remember { mutableStateOf(false) }
    val squish      = remember { Animatable(0f) }

    // Keyed on the pressed flag, so a change cancels the running animation and the new one starts
    // from the current squish value. A quick release therefore springs back from partway.
    LaunchedEffect(isPressed.value) {
        if (isPressed.value) {
            // Press in — quick 50 ms compression.
            squish.animateTo(1f, tween(50))
        } else {
            // Release — underdamped spring gives a bounce-back.
            squish.animateTo(0f, spring(0.45f, 280f))
        }
    }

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

    val pressGesture: suspend PointerInputScope.() -> Unit = remember(haptic, scope, onClick) {
        {
            awaitEachGesture {
                awaitFirstDown()
                isPressed.value = true
                // Haptic feedback fires on touch-down, before the tap is known to complete.
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                // Returns null when the gesture is cancelled or the pointer leaves the bounds. The
                // pressed flag is still cleared, but no click fires.
                val up = waitForUpOrCancellation()
                isPressed.value = false
                if (up != null) {
                    up.consume()
                    // onClick runs in the composition's scope rather than inside the gesture
                    // handler, which then goes straight on to await the next gesture.
                    scope.launch { onClick() }
                }
            }
        }
    }
    // The lambda reads squish.value inside the graphics layer, so each animation frame only
    // redraws the layer and never recomposes. At t = 1, scaleX = 1.05 and scaleY = 0.85; at t = 0
    // both are 1.
    val buttonSquishLayer: GraphicsLayerScope.() -> Unit = remember(squish) {
        {
            // Volume preservation: compress Y, expand X — same physics as pressing a
            // solid object into a deformable surface. 0.15 Y-shrink is the ceiling.
            val t = squish.value
            scaleX = 1f + (0.05f * t)
            scaleY = 1f - (0.15f * t)
        }
    }

    // focusable comes before onKeyEvent so the box can take focus and receive the keys.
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
            // Both labels share one centre. The first is drawn 1 dp lower and behind, so it shows
            // as an edge below the second.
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
