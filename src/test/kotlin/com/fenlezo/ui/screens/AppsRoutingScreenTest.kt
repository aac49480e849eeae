/*
 * Checks the per-app routing screen at a fixed 360x800 dp xhdpi size. After two apps are
 * installed, the screen must fill the AppListManager cache itself. drag moves a row's slider by a
 * fraction of the screen width, and each resulting route is read back from SplitTunnelConfig. The
 * "Авто" button must clear every stored route.
 */
package com.fenlezo.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.fenlezo.data.AppListManager
import com.fenlezo.data.SplitTunnelConfig
import com.fenlezo.data.SplitTunnelConfig.AppRoute
import com.fenlezo.data.installFakeApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class AppsRoutingScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /** Drags the slider under the app's name from its middle by [dx] pixels. */
    private fun drag(appName: String, dx: Float) {
        val name = rule.node(appName).fetchSemanticsNode().boundsInRoot
        // The slider is grabbed 26 dp below the bottom of the name, at the name's horizontal
        // centre.
        val y = name.bottom + 26 * rule.density.density
        rule.onRoot().performTouchInput {
            down(Offset(name.center.x, y))
            // The pointer moves in two equal steps before lifting, so the drag ends dx from where
            // it started.
            moveBy(Offset(dx / 2, 0f))
            moveBy(Offset(dx / 2, 0f))
            up()
        }
        rule.waitForIdle()
    }

    @Test
    fun routesAreStoredShownAndReset() {
        val ctx = rule.activity
        installFakeApp(ctx, "org.telegram.messenger", "Telegram")
        installFakeApp(ctx, "com.example.maps", "Maps")
        rule.setContent { AppsRoutingScreen(onBack = {}) }
        rule.waitForIdle()
        // The screen filled the app list cache itself.
        assertEquals(true, AppListManager.hasCache(ctx))

        rule.onNode(hasSetTextAction()).performTextInput("tele")
        rule.absent("Maps")
        // The root is 720 px wide at this size, so the drags below are 240 px right, 24 px left
        // and 240 px left.
        val width = rule.onRoot().fetchSemanticsNode().size.width.toFloat()
        drag("Telegram", width / 3)
        assertEquals(AppRoute.DIRECT, SplitTunnelConfig.getRoute(ctx, "org.telegram.messenger"))
        rule.runOnUiThread { saveScreenshot(rule.activity.window.decorView, "apps-routing") }
        // Back to the middle only changes anything if the row shows DIRECT now.
        drag("Telegram", -width / 30)
        // A short drag left from DIRECT brings the row back to RECOMMENDED.
        assertEquals(AppRoute.RECOMMENDED, SplitTunnelConfig.getRoute(ctx, "org.telegram.messenger"))
        drag("Telegram", -width / 3)
        // A third of the width to the left from the middle forces the app through the VPN, which
        // getForcedVpnApps reports.
        assertEquals(setOf("org.telegram.messenger"), SplitTunnelConfig.getForcedVpnApps(ctx))

        rule.node("Авто").performClick()
        rule.waitForIdle()
        // After "Авто" no route is stored for any app.
        assertEquals(emptyMap<String, AppRoute>(), SplitTunnelConfig.getAllRoutes(ctx))
    }
}
