/*
 * Tests SpeedTester in two ways: through the UI, by opening its dialog from MainActivity's nav bar
 * with a Compose rule, and directly through runTest with a progress listener. The system
 * properties fenlezo.speedtest_host and fenlezo.ping_hosts point it at a local SpeedTestServer, at
 * extra HttpServers that stall a download, or at a closed port; tearDown restores their old
 * values. Progress reports are gathered in a copy-on-write list because runs may report from an IO
 * thread. The cases cover a full run, stopping on dialog dismissal, refusing a second run,
 * cancellation, an unreachable ping host, failing downloads and progress bounds.
 */
package com.fenlezo.vpn

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.fenlezo.stubs.SpeedTestServer
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.fenlezo.MainActivity
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SpeedTesterTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Starts while the test instance is built, so url and pingHost are ready when setUp reads
     * them; tearDown stops it.
     */
    private val server = SpeedTestServer().start()
    /**
     * A port freed at once, so connections to it are refused.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }
    private val results = CopyOnWriteArrayList<SpeedTester.SpeedTestResult>()
    /**
     * Maps each property name to its value before any test changes it; a null entry means the
     * property was unset, and tearDown clears it again.
     */
    private val old = listOf("fenlezo.speedtest_host", "fenlezo.ping_hosts").associateWith { System.getProperty(it) }

    @Before
    fun setUp() {
        System.setProperty("fenlezo.speedtest_host", server.url)
        System.setProperty("fenlezo.ping_hosts", server.pingHost)
    }

    @After
    fun tearDown() {
        // onProgress is a shared static hook, so clearing it stops this test's list from
        // collecting reports after the test ends.
        SpeedTester.onProgress = null
        server.stop()
        old.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
    }

    private fun listen() {
        SpeedTester.onProgress = { results.add(it) }
    }

    private fun startFromTheNavBar() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Marks the "wizard" preferences as completed before launch; commit writes synchronously,
        // so the value is stored before the activity starts.
        context.getSharedPreferences("wizard", Context.MODE_PRIVATE).edit().putBoolean("completed", true).commit()
        ActivityScenario.launch(MainActivity::class.java)
        // Clicking the first node with this content description opens the speed-test dialog from
        // the nav bar.
        compose.onAllNodesWithContentDescription("Тест скорости").onFirst().performClick()
        // Outlined text draws each label twice.
        compose.onAllNodesWithText("Запустить тест").onFirst().performClick()
    }

    @Test
    fun `nav bar speed button opens the dialog, which runs ping, download and upload against the stand-in`() {
        startFromTheNavBar()
        // Polls for up to 30 s until the download label appears, which shows the run has reached
        // its download phase.
        compose.waitUntil(30_000) {
            compose.onAllNodesWithText("▼ Загрузка").fetchSemanticsNodes().isNotEmpty()
        }
        // The "Повторить" button must also exist by then.
        compose.onAllNodesWithText("Повторить").onFirst().assertExists()
        // A ping or speed of zero would be shown as a dash.
        assertTrue(compose.onAllNodesWithText("—").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun `closing the dialog by back stops its running test`() {
        // Each download stalls 1.5 s half-way, so a run left going lasts over 4 s.
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Declares 1 MiB but sends 512 KiB, flushes, sleeps 1.5 s, then sends the second half.
        slow.createContext("/__down") { ex ->
            ex.sendResponseHeaders(200, 1_048_576)
            ex.responseBody.use { it.write(ByteArray(524_288)); it.flush(); Thread.sleep(1500); it.write(ByteArray(524_288)) }
        }
        slow.start()
        try {
            System.setProperty("fenlezo.speedtest_host", "http://127.0.0.1:${slow.address.port}")
            // The test runs on the main looper, which only a synchronising wait lets go on.
            fun until(ms: Long, condition: () -> Boolean) = compose.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); condition() }
            startFromTheNavBar()
            // Waiting until the run has started makes sure the back press lands on a running test.
            until(5_000) { SpeedTester.isRunning }
            // The dialog's back handling must run on the main thread, so runOnMainSync posts it
            // there and waits for it to finish.
            InstrumentationRegistry.getInstrumentation().runOnMainSync { ShadowDialog.getLatestDialog().onBackPressed() }
            // 2.5 s is shorter than the over 4 s a run left going would take, so passing shows the
            // back press stopped it.
            until(2_500) { !SpeedTester.isRunning }
        } finally {
            // stop(0) shuts the extra server at once, whether the test passed or failed.
            slow.stop(0)
        }
    }

    @Test
    fun `a second run while one is running is refused, cancel reports Тест отменён`() = runBlocking {
        System.setProperty("fenlezo.ping_hosts", "127.0.0.1:$closedPort")   // ping retries keep the run busy
        listen()
        // The first run goes to Dispatchers.IO, so this coroutine stays free to poll isRunning and
        // try a second run.
        val first = launch(Dispatchers.IO) { SpeedTester.runTest(this) }
        while (!SpeedTester.isRunning) delay(5)
        // Called while the first run is still going, it must report "Тест уже выполняется" and
        // leave the first run in progress.
        SpeedTester.runTest(this)
        assertTrue(results.any { it.error == "Тест уже выполняется" })
        assertTrue(SpeedTester.isRunning)

        // cancelAndJoin waits until the first run has finished its cancellation, so the last
        // report and isRunning have settled before the checks.
        first.cancelAndJoin()
        assertEquals(SpeedTester.Status.ERROR, results.last().status)
        assertEquals("Тест отменён", results.last().error)
        assertTrue(!SpeedTester.isRunning)
    }

    @Test
    fun `a host that does not answer the ping is left out of the average`() = runBlocking {
        // One host answers and the other is a closed port; a positive pingMs shows the silent host
        // is skipped rather than failing the run or zeroing the figure.
        System.setProperty("fenlezo.ping_hosts", "${server.pingHost},127.0.0.1:$closedPort")
        listen()
        SpeedTester.runTest(this)
        assertEquals(SpeedTester.Status.DONE, results.last().status)
        assertTrue("ping ${results.last().pingMs}", results.last().pingMs > 0f)
    }

    @Test
    fun `a download failing on every URL gives no download figure`() = runBlocking {
        // With every download URL refused, downloadMbps must come out 0 while the ping against the
        // local ping host still gives a positive figure.
        System.setProperty("fenlezo.speedtest_host", "http://127.0.0.1:$closedPort")
        listen()
        SpeedTester.runTest(this)
        assertEquals(0f, results.last().downloadMbps)
        assertTrue(results.last().pingMs > 0f)
    }

    @Test
    fun `progress stays within 0 to 1 while a phase is measured`() = runBlocking {
        // Sends half a MiB, waits past the 0.5 s report interval, then the rest: one partial
        // report of several Mbps per URL.
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        slow.createContext("/__down") { ex ->
            val bytes = ex.requestURI.query.substringAfter("bytes=").toInt()
            ex.sendResponseHeaders(200, bytes.toLong())
            ex.responseBody.use { it.write(ByteArray(524_288)); it.flush(); Thread.sleep(600); it.write(ByteArray(bytes - 524_288)) }
        }
        slow.start()
        try {
            System.setProperty("fenlezo.speedtest_host", "http://127.0.0.1:${slow.address.port}")
            listen()
            SpeedTester.runTest(this)
            // More than one DOWNLOAD report with a non-zero speed shows that partial reports
            // arrive during a transfer, not only at its end.
            assertTrue(results.count { it.status == SpeedTester.Status.DOWNLOAD && it.downloadMbps > 0f } > 1)
            // The message lists every progress value, so a failure shows which one fell outside
            // 0..1.
            assertTrue(results.map { it.progress }.toString(), results.all { it.progress in 0f..1f })
        } finally {
            slow.stop(0)
        }
    }
}
