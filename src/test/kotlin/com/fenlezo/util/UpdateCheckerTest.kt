/*
 * Tests UpdateChecker against a local UpdateServer that offers a given version and a 300 000-byte
 * temporary APK, with the system property fenlezo.update_url pointing the checker at it. Each test
 * clears any pending download first, and tearDown stops the server and restores the property, so
 * one test's download or URL does not carry into the next. The cases cover a successful check with
 * progress, the pending result and the install intent, numeric version comparison, and the null
 * results for an unreachable server or a version that is not newer.
 */
package com.fenlezo.util

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.fenlezo.stubs.UpdateServer
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Each byte is its index truncated to a byte, so the byte-for-byte comparison below catches
     * any reordering or shortening of the download.
     */
    private val apk = File.createTempFile("served", ".apk").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
    /**
     * Saved at construction so tearDown can put the old value back, or clear the property if it
     * was unset.
     */
    private val oldUrl = System.getProperty("fenlezo.update_url")
    private var server: UpdateServer? = null

    @Before
    fun setUp() {
        AppLogCollector.init(context)
        // Clearing first keeps a download left by an earlier test from satisfying the pendingApk
        // checks.
        UpdateChecker.clearPending(context)
    }

    @After
    fun tearDown() {
        server?.stop()
        apk.delete()
        if (oldUrl == null) System.clearProperty("fenlezo.update_url") else System.setProperty("fenlezo.update_url", oldUrl)
    }

    private fun serve(version: String) {
        server = UpdateServer(version, apk).start()
        // The URL is set only after start, so it carries the port the server actually bound.
        System.setProperty("fenlezo.update_url", server!!.url)
    }

    @Test
    fun `check finds a newer version, downloads it with progress and leaves it pending, install starts the installer`() {
        serve("999.0")
        val progress = mutableListOf<Pair<Long, Long>>()
        val res = runBlocking {
            UpdateChecker.checkAndDownloadWithProgress(context) { d, t, _ -> progress.add(d to t) }
        }
        assertNotNull(res)
        assertEquals("999.0", res!!.second)
        assertArrayEquals(apk.readBytes(), res.first.readBytes())
        // Only the last progress report is checked: it must reach the full size, with downloaded
        // equal to total at 300 000.
        assertEquals(300_000L to 300_000L, progress.last())
        assertFalse(UpdateChecker.isDownloading())
        // pendingApk must give back the same file and version pair that the check returned.
        assertEquals(res, UpdateChecker.pendingApk(context))

        UpdateChecker.installApk(context, res.first)
        // Robolectric records started activities instead of launching them; nextStartedActivity
        // takes the one that installApk asked for.
        val intent = shadowOf(context as android.app.Application).nextStartedActivity
        assertNotNull("no install intent started", intent)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The data URI must use the app's FileProvider authority, the package name plus
        // ".fileprovider", and the intent must grant read permission on it.
        assertEquals("${context.packageName}.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun `version comparison goes by numeric parts`() {
        // "1.10" beats "1.9" only if parts compare as numbers rather than text. A "-beta" suffix
        // does not stop 2.0 from beating 1.9.9, "1.2.0" is not newer than "1.2", and neither is
        // "1.2" newer than "1.2.1".
        assertTrue(UpdateChecker.isNewer("1.10", "1.9"))
        assertTrue(UpdateChecker.isNewer("2.0-beta", "1.9.9"))
        assertFalse(UpdateChecker.isNewer("1.2.0", "1.2"))
        assertFalse(UpdateChecker.isNewer("1.2", "1.2.1"))
    }

    @Test
    fun `server down or no newer version gives null and nothing pending`() {
        // Binding port 0 and closing the socket at once yields a free local port that nothing
        // listens on, so the check's connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("fenlezo.update_url", "http://127.0.0.1:$closedPort")
        assertNull(runBlocking { UpdateChecker.checkAndDownload(context) })
        // A failed check is expected to be logged with this message and give null, not throw.
        assertTrue(AppLogCollector.readAll(context).contains("Ошибка проверки обновления"))

        // Offering exactly the installed version means nothing is newer, so nothing is downloaded
        // or left pending.
        serve(UpdateChecker.installedVersion(context))
        assertNull(runBlocking { UpdateChecker.checkAndDownload(context) })
        assertNull(UpdateChecker.pendingApk(context))
        assertFalse(UpdateChecker.isDownloading())
    }
}
