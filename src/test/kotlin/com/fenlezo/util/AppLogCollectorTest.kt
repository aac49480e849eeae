/*
 * Runs the log collector end to end: it initialises the collector, writes an info entry and an
 * error entry with an exception, and appends the Diagnostics report. It then reads the whole log
 * back and clears it.
 */
package com.fenlezo.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLogCollectorTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun `log is written, takes the diagnostics report, reads back and clears`() {
        AppLogCollector.init(context)
        // After the repeated init, the collector must still work: the checks below expect to find
        // every entry.
        AppLogCollector.init(context)
        AppLogCollector.i("T", "hello")
        AppLogCollector.e("T", "boom", IllegalStateException("bad state"))
        Diagnostics.run(context)

        val log = AppLogCollector.readAll(context)
        assertTrue(log, log.contains("I/T: hello"))
        assertTrue(log, log.contains("E/T: boom") && log.contains("IllegalStateException: bad state"))
        assertTrue(log, log.contains("=== ДИАГНОСТИКА ===") && log.contains("Маршрутизация: RU напрямую"))

        AppLogCollector.clear(context)
        // After clear, readAll must give the empty string.
        assertEquals("", AppLogCollector.readAll(context))
    }
}
