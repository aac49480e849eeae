/*
 * Shows a yellow pointer dot over the whole screen on TV devices and lets the remote move it and
 * tap where it points. The dot's pixel position is held in two Compose state values. Arrow
 * key-down events step the position and clamp it to the screen. Center or Enter sends a synthetic
 * touch press and release at that position to the current activity window. The overlay keeps
 * asking for focus after composition, after every tap and whenever it loses focus, so remote keys
 * keep reaching it.
 */
package com.fenlezo.ui.components

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Muestra un punto simple en pantalla y permite moverlo con las flechas del mando.
 * OK dispara un tap en esa posición usando MotionEvent sobre la ventana actual.
 * No interfiere con el touchscreen normal en móviles/tablets.
 *
 * Consejo: ciclo de X/Y muy suave (40px por pulsación).
 */
@Composable
fun TvPointerOverlay() {
    val context = LocalContext.current
    val pm = context.packageManager
    // Remembered without keys, so the feature check runs once; either feature marks the device as
    // a TV.
    val isTv = remember {
        pm.hasSystemFeature("android.software.leanback") ||
            pm.hasSystemFeature("android.hardware.type.television")
    }
    // Returns before any state, focus or drawing is set up, so phones and tablets get no overlay
    // and no key handling.
    if (!isTv) return

    val density = LocalDensity.current
    val config = LocalConfiguration.current
    // Screen size is converted from dp to pixels because the position and the tap coordinates are
    // in pixels; for example, 960 dp at density 2 gives 1920 px.
    val screenW = with(density) { config.screenWidthDp.dp.toPx() }
    val screenH = with(density) { config.screenHeightDp.dp.toPx() }

    // Starts at the screen centre, such as 960 px for a 1920 px width, and is remembered without
    // keys, so it stays put on recomposition.
    var x by remember { mutableStateOf(screenW / 2f) }
    var y by remember { mutableStateOf(screenH / 2f) }
    val step = 40f

    val focusRequester = remember { FocusRequester() }

    // Keep trying to acquire focus for a few seconds so pointer keeps capturing keys
    LaunchedEffect(Unit) {
        // Twenty tries at 250 ms apart cover about five seconds after the overlay first appears.
        repeat(20) { // ~5 seconds
            delay(250)
            try { focusRequester.requestFocus() } catch (_: Exception) {}
        }
    }

    // Rebuilt only when the bounds or context change, so clamping always uses the current screen
    // size; x and y are read through state, so each press sees the latest position.
    val onKey: (KeyEvent) -> Boolean = remember(screenW, screenH, context) {
        { ev: KeyEvent ->
            if (ev.type != KeyEventType.KeyDown) false
            else when (ev.key) {
                // Clamped at the edge: from x = 20, one left press gives -20, which becomes 0.
                Key.DirectionLeft -> { x = (x - step).coerceAtLeast(0f); true }
                Key.DirectionRight -> { x = (x + step).coerceAtMost(screenW); true }
                Key.DirectionUp -> { y = (y - step).coerceAtLeast(0f); true }
                Key.DirectionDown -> { y = (y + step).coerceAtMost(screenH); true }
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                    // Dispatch a tap at the current pointer location on this window
                    tapAt(context, x, y)
                    try { focusRequester.requestFocus() } catch (_: Exception) {}
                    true
                }
                else -> false
            }
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .focusRequester(focusRequester)
            .onFocusChanged { st ->
                if (!st.isFocused) {
                    try { focusRequester.requestFocus() } catch (_: Exception) {}
                }
            }
            .focusable()
            .onKeyEvent(onKey)
    ) {
        // Dibuja solo un punto pequeño como cursor
        Box(
            Modifier
                .offset(
                    x = with(density) { x.toDp() } - 12.dp,
                    y = with(density) { y.toDp() } - 12.dp
                )
                .size(24.dp)
                .alpha(0.85f)
                .background(Color(0xFFFFEB3B), CircleShape) // amarillo
        )
    }
}

/**
 * Needs an Activity context to reach the window; any other context, or a missing window, makes the
 * tap a no-op.
 */
private fun tapAt(context: Context, x: Float, y: Float) {
    try {
        val activity = context as? Activity ?: return
        val window = activity.window ?: return
        val decor = window.decorView
        val now = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0)
        // Both events share the same down time, and the release comes 30 ms later, so the pair
        // reads as one short tap.
        val up = MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, x, y, 0)
        decor.dispatchTouchEvent(down)
        decor.dispatchTouchEvent(up)
        // Both events are returned to the pool after dispatch and are not used again.
        down.recycle(); up.recycle()
    } catch (_: Exception) {}
}
