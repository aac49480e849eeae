package com.fenlezo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenlezo.stubs.BackendStandIn
import com.fenlezo.stubs.SpeedTestServer
import com.fenlezo.stubs.UpdateServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app's start under Robolectric, the Android host here: the stand-ins from stubs/ run on
 * 127.0.0.1, the app's settings point at them, MainActivity starts and what its screen shows is
 * saved as target/start-screen.png.
 *
 * mvn -o -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    // Compose's clock is the test's, so the screen's endless animations wait for it.
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        System.setProperty("fenlezo.backend_url", BackendStandIn.start())
        // The update stand-in serves the version the app already has, so no update is offered.
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"
        val updates = UpdateServer(version, File.createTempFile("update", ".apk")).start()
        System.setProperty("fenlezo.update_url", updates.url)
        val speed = SpeedTestServer().start()
        System.setProperty("fenlezo.speedtest_host", speed.url)
        System.setProperty("fenlezo.ping_hosts", speed.pingHost)
        // A returning user: the first-run wizard was completed, so Home shows.
        context.getSharedPreferences("wizard", Context.MODE_PRIVATE).edit().putBoolean("completed", true).commit()

        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.mainClock.advanceTimeBy(2000)
        compose.waitForIdle()

        val png = File("target/start-screen.png").apply { parentFile.mkdirs() }
        scenario.onActivity { activity ->
            val decor = activity.window.decorView
            val screen = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(screen))
            png.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        scenario.close()
        println("MainActivity's screen: ${png.absolutePath}")
        updates.stop()
        speed.stop()
    }
}
