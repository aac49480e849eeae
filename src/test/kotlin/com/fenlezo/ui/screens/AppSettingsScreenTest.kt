/*
 * Checks the split-tunnel app list at a fixed 360x800 dp xhdpi size: search, the system-app
 * switch, per-app toggles and the select and clear buttons, each confirmed through
 * SplitTunnelConfig.getVpnApps. Three apps are installed with installFakeApp before the screen is
 * set, and one of them is marked system. tapToggle finds the toggle by arithmetic on the bounds of
 * the app's name and package texts.
 */
package com.fenlezo.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.fenlezo.data.SplitTunnelConfig
import com.fenlezo.data.installFakeApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class AppSettingsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /** The toggle draws no semantics: tap it at the end of the app's row. */
    private fun tapToggle(appName: String, packageName: String) {
        val name = rule.node(appName).fetchSemanticsNode().boundsInRoot
        val pkg = rule.node(packageName).fetchSemanticsNode().boundsInRoot
        val dp = rule.density.density
        // The row's left edge is a fixed dp offset left of the package text; at xhdpi density 2
        // that is 62 dp, or 124 px.
        val rowLeft = pkg.left - (12 + 36 + 14) * dp
        // The right edge is taken as the root width minus the same inset as the left edge; the
        // click lands 40 dp (80 px) inside it, halfway between the top of the name and the bottom
        // of the package text.
        val rowRight = rule.onRoot().fetchSemanticsNode().size.width - rowLeft
        rule.onRoot().performTouchInput { click(Offset(rowRight - (14 + 26) * dp, (name.top + pkg.bottom) / 2)) }
        rule.waitForIdle()
    }

    @Test
    fun searchFiltersAndTogglesAreStored() {
        val ctx = rule.activity
        installFakeApp(ctx, "org.telegram.messenger", "Telegram")
        installFakeApp(ctx, "com.example.maps", "Maps")
        installFakeApp(ctx, "com.android.telephony", "Telephony", system = true)
        rule.setContent { AppSettingsScreen(onBack = {}) }

        // "tele" matches the first and third apps' names; the third stays hidden until system apps
        // are shown.
        rule.onNode(hasSetTextAction()).performTextInput("tele")
        rule.node("Telegram").assertExists()
        rule.absent("Maps")
        rule.absent("Telephony")
        rule.node("Показать системные").performClick()
        rule.node("Telephony").assertExists()

        tapToggle("Telegram", "org.telegram.messenger")
        assertEquals(setOf("org.telegram.messenger"), SplitTunnelConfig.getVpnApps(ctx))
        // With system apps shown the total is still 2, and the select-all below adds only the two
        // non-system apps, even though the search filter is still set.
        rule.node("Выбрано: 1 / 2 приложений").assertExists()
        rule.runOnUiThread { saveScreenshot(rule.activity.window.decorView, "app-settings") }

        rule.node("Снять все").performClick()
        rule.waitForIdle()
        assertEquals(emptySet<String>(), SplitTunnelConfig.getVpnApps(ctx))
        rule.node("Выбрать все").performClick()
        rule.waitForIdle()
        assertEquals(setOf("org.telegram.messenger", "com.example.maps"), SplitTunnelConfig.getVpnApps(ctx))

        // The background button leads straight to the background format choice.
        rule.node("Настроить фон").performClick()
        rule.node("Формат фона").assertExists()
    }
}
