/*
 * Checks that choosing a theme and a font colour on the themes screen updates the process-wide
 * AppThemeState and ThemeFontColor and writes both to the "sdg_ui_prefs" preferences. It also
 * checks that resetting the colour falls back to the current theme's default. Because that state
 * outlives the test, both the test and @After set SILVER and its default colour.
 */
package com.fenlezo.ui.screens

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.fenlezo.ui.theme.AppThemeState
import com.fenlezo.ui.theme.ThemeFontColor
import com.fenlezo.ui.theme.UiTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class ThemesScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    // The theme lives in process-wide objects; later tests start from the default again.
    @After
    fun restore() {
        AppThemeState.setTheme(rule.activity, UiTheme.SILVER)
        ThemeFontColor.reset(rule.activity, UiTheme.SILVER)
    }

    @Test
    fun themeAndFontColourAreChosenKeptAndReset() {
        val ctx = rule.activity
        // Starts from SILVER and its default colour, whatever earlier tests left.
        AppThemeState.setTheme(ctx, UiTheme.SILVER)
        ThemeFontColor.reset(ctx, UiTheme.SILVER)
        var background = 0
        rule.setContent { ThemesScreen(onBack = {}, onOpenBackground = { background++ }) }

        rule.node("Стекло").performClick()
        // The colour entry lies below the visible area, so it is scrolled to first.
        rule.node("Красный").performScrollTo().performClick()
        rule.waitForIdle()
        // The expected red is checked both as the live Color and as the ARGB int stored in prefs.
        val red = Color(0xFFFF3B30)
        assertEquals(UiTheme.GLASS, AppThemeState.theme)
        assertEquals(red, ThemeFontColor.color)
        rule.node("✓  Стекло").assertExists()
        rule.node("✓ Красный").assertExists()
        // Kept: both choices are in the prefs a restart loads from.
        val prefs = ctx.getSharedPreferences("sdg_ui_prefs", Context.MODE_PRIVATE)
        assertEquals("glass", prefs.getString("sdg_theme", null))
        assertEquals(red.toArgb(), prefs.getInt("sdg_font_color", 0))
        rule.runOnUiThread { saveScreenshot(rule.activity.window.decorView, "themes") }

        rule.node("Сбросить цвет").performScrollTo().performClick()
        rule.node("Фон приложения").performScrollTo().performClick()
        rule.waitForIdle()
        // The theme is still glass, so resetting the colour gives the glass default.
        assertEquals(ThemeFontColor.GLASS_DEFAULT, ThemeFontColor.color)
        // The background entry calls its callback exactly once.
        assertEquals(1, background)
    }
}
