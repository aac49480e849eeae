/*
 * Checks that the settings screen's themes and routing entries call their callbacks in the order
 * tapped. It also checks that the update check, pointed at a closed local port, ends in a dialog
 * saying the app is current. The update URL system property is restored after each test.
 */
package com.fenlezo.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class SettingsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Read when the test instance is created, before the test overwrites it, so restore can put
     * the old value back or clear it.
     */
    private val oldUrl = System.getProperty("fenlezo.update_url")

    @After
    fun restore() {
        if (oldUrl == null) System.clearProperty("fenlezo.update_url") else System.setProperty("fenlezo.update_url", oldUrl)
    }

    @Test
    fun opensThemesAndRoutingAndCheckShowsTheProgressDialog() {
        // A closed local port: the check finds nothing and the dialog says so.
        System.setProperty("fenlezo.update_url", "http://127.0.0.1:9")
        val opened = mutableListOf<String>()
        rule.setContent {
            // Each callback appends a tag, so the assert sees both the calls and their order.
            SettingsScreen(onBack = {}, onOpenRoutingApps = { opened += "routing" }, onOpenThemes = { opened += "themes" })
        }
        rule.runOnUiThread { saveScreenshot(rule.activity.window.decorView, "settings") }
        rule.node("Темы").performClick()
        rule.node("Маршрутизация приложений").performClick()
        rule.waitForIdle()
        assertEquals(listOf("themes", "routing"), opened)

        rule.node("Проверить обновление").performClick()
        // The failed check can take a while, so the text is awaited for up to 10 s.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("У вас последняя версия").fetchSemanticsNodes().isNotEmpty() }
        // The result appears inside the dialog titled "Обновление".
        rule.node("Обновление").assertExists()
        rule.runOnUiThread { saveScreenshot(ShadowDialog.getLatestDialog().window!!.decorView, "settings-update-dialog") }
    }
}
