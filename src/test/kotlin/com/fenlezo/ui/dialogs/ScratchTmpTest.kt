package com.fenlezo.ui.dialogs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.platform.ViewRootForTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScratchTmpTest {
    private fun roots(v: View): List<View> = (if (v is ViewRootForTest) listOf(v) else emptyList()) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun probe() {
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        act.setContent { NickEntryDialog(onConfirm = {}, onDismiss = {}) }
        for (i in 0 until 15) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val d = ShadowDialog.getLatestDialog()
            val rs = roots(act.window.decorView) + (d?.window?.decorView?.let { roots(it) } ?: emptyList())
            println("PROBE $i " + rs.joinToString { r -> "pending=${(r as ViewRootForTest).hasPendingMeasureOrLayout} lr=${r.isLayoutRequested} size=${r.width}x${r.height}" } +
                " recomposers=" + Recomposer.runningRecomposers.value.joinToString { "${it.hasPendingWork}" })
        }
    }
}
