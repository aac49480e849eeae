package com.fenlezo.ui.dialogs

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScratchTmpTest {
    @Test
    fun probe() {
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        act.setContent { NickEntryDialog(onConfirm = {}, onDismiss = {}) }
        for (i in 0 until 40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val d = ShadowDialog.getLatestDialog()
            val w = d?.window
            println("PROBE $i dialog=${d != null} focus=${w?.currentFocus?.javaClass?.simpleName} winFocus=${w?.decorView?.hasWindowFocus()} touch=${w?.decorView?.isInTouchMode} queued=${shadowOf(Looper.getMainLooper()).isIdle}")
        }
        val st = Thread.getAllStackTraces()
        println("PROBE done")
    }
}
