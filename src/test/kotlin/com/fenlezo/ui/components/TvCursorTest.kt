/*
 * Checks that TvCursor.tapAt, given a point in window coordinates, delivers a down and then an up
 * event to the view under it, using a view with a recording touch listener as a real activity's
 * content.
 */
package com.fenlezo.ui.components

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TvCursorTest {
    @Test
    fun tapAtSendsDownAndUpAtTheCursor() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val seen = mutableListOf<Triple<Int, Float, Float>>()
        val view = View(activity)
        view.setOnTouchListener { _, e -> seen += Triple(e.actionMasked, e.x, e.y); true }
        activity.setContentView(view)
        // Runs the pending main-looper work so the view is laid out before its window position is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val at = IntArray(2).also { view.getLocationInWindow(it) }

        TvCursor.tapAt(activity, 120f, 90f)

        // The window coordinates reach the view under them as its own coordinates.
        val x = 120f - at[0]
        val y = 90f - at[1]
        // Exactly two events, at the same point: with the view at (0, 40), the tap at (120, 90)
        // reaches it as (120, 50).
        assertEquals(listOf(Triple(MotionEvent.ACTION_DOWN, x, y), Triple(MotionEvent.ACTION_UP, x, y)), seen)
    }
}
