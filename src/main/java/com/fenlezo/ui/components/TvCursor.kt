/*
 * Holds a cursor position as Compose state in a singleton and draws it as a dot over the screen.
 * TvCursorOverlay seeds the position at screen centre, and tapAt turns a point into a touch on the
 * activity's window. Composables that read x or y recompose when the position changes.
 */
package com.fenlezo.ui.components

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

object TvCursor {
    var x by mutableStateOf(0f)
    var y by mutableStateOf(0f)
    var initialized by mutableStateOf(false)
    var dialogOpen by mutableStateOf(false)

    /**
     * Acts only on the first call, so later calls keep the current position even if the screen
     * size changes; for example, a 1920x1080 screen starts the cursor at (960, 540).
     */
    fun ensureInit(screenW: Int, screenH: Int) {
        if (!initialized) {
            x = screenW / 2f
            y = screenH / 2f
            initialized = true
        }
    }

    /**
     * A device with either the leanback software feature or the television hardware type counts as
     * a TV.
     */
    fun isTv(context: Context): Boolean {
        val pm = context.packageManager
        return pm.hasSystemFeature("android.software.leanback") ||
               pm.hasSystemFeature("android.hardware.type.television")
    }

    /**
     * Sends a down event and then an up event to the decor view, so normal click handling runs.
     * Both are dispatched at once, but the up event's time is 40 ms later. A context that is not
     * an Activity, a missing window or any thrown exception ends the call silently.
     */
    fun tapAt(context: Context, px: Float, py: Float) {
        try {
            val activity = context as? Activity ?: return
            val window = activity.window ?: return
            val decor = window.decorView ?: return
            val now = SystemClock.uptimeMillis()
            val down = MotionEvent.obtain(now, now,
                MotionEvent.ACTION_DOWN, px, py, 0)
            val up = MotionEvent.obtain(now, now + 40,
                MotionEvent.ACTION_UP, px, py, 0)
            decor.dispatchTouchEvent(down)
            decor.dispatchTouchEvent(up)
            // Events from obtain come from a pool, so both are recycled after dispatch.
            down.recycle()
            up.recycle()
        } catch (e: Exception) { /* ignore */ }
    }
}

@Composable
fun TvCursorOverlay(screenW: Int, screenH: Int) {
    val density = LocalDensity.current
    // SideEffect runs after every successful composition, but ensureInit ignores every call after
    // the first.
    SideEffect { TvCursor.ensureInit(screenW, screenH) }

    Box(modifier = Modifier.fillMaxSize()) {
        // 28dp dot centered on the cursor position (offset by half its size in px)
        Box(
            modifier = Modifier
                .offset(
                    with(density) { (TvCursor.x - 14f).toDp() },
                    with(density) { (TvCursor.y - 14f).toDp() }
                )
                .size(28.dp)
                .alpha(0.9f)
                .background(Color(0xFFFFEB3B), CircleShape)
        )
    }
}
