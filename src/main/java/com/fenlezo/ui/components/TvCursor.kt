package com.fenlezo.ui.components

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object TvCursor {
    /**
     * Compose state, so the overlay recomposes whenever the cursor moves.
     */
    var x by mutableStateOf(0f)
    var y by mutableStateOf(0f)
    var initialized by mutableStateOf(false)
    var dialogOpen by mutableStateOf(false)

    /**
     * Only the first call centres the cursor; later sizes are ignored.
     */
    fun ensureInit(screenW: Float, screenH: Float) {
        if (!initialized) {
            x = screenW / 2f
            y = screenH / 2f
            initialized = true
        }
    }

    fun isTv(context: Context): Boolean {
        val pm = context.packageManager
        // Either feature counts as a TV.
        return pm.hasSystemFeature("android.software.leanback") ||
               pm.hasSystemFeature("android.hardware.type.television")
    }

    /**
     * A non-Activity context does nothing; any exception is swallowed.
     */
    fun tapAt(context: Context, px: Float, py: Float) {
        try {
            val activity = context as? Activity ?: return
            val window = activity.window ?: return
            val decor = window.decorView ?: return
            val now = SystemClock.uptimeMillis()
            val down = MotionEvent.obtain(now, now,
                MotionEvent.ACTION_DOWN, px, py, 0)
            // Both events share one downTime; the up is stamped 40 ms later.
            val up = MotionEvent.obtain(now, now + 40,
                MotionEvent.ACTION_UP, px, py, 0)
            decor.dispatchTouchEvent(down)
            decor.dispatchTouchEvent(up)
            // Events are returned to the pool and must not be touched afterwards.
            down.recycle()
            up.recycle()
        } catch (e: Exception) { /* ignore */ }
    }
}
