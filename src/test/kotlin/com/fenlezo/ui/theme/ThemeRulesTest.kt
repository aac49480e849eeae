/*
 * Checks under Robolectric that the chosen UI theme and font colour are saved to shared
 * preferences and brought back by AppThemeState.load. It also checks that a custom font colour
 * outlives theme switches while a reset colour follows the current theme's default. Both tests
 * drive the singleton objects AppThemeState and ThemeFontColor directly, so each test first sets
 * the state it depends on instead of counting on a clean start.
 */
package com.fenlezo.ui.theme

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeRulesTest {
    /**
     * Both tests use the application context, so preferences written by one call are still there
     * for the later calls in the same test.
     */
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val red = Color(0xFFFF3B30)

    @Test
    fun themeAndFontColourPersistAndReload() {
        AppThemeState.setTheme(ctx, UiTheme.GLASS)
        ThemeFontColor.setColor(ctx, red)
        // A fresh install (empty prefs) loads the silver defaults...
        val fresh = object : ContextWrapper(ctx) {
            // Every preferences name is sent to a "fresh_"-prefixed file, so load sees empty
            // preferences while the ones just written stay untouched for the reload from ctx
            // below.
            override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
                ctx.getSharedPreferences("fresh_$name", mode)
        }
        // load must replace both values: the silver defaults expected here follow a GLASS theme
        // and a red colour set just above.
        AppThemeState.load(fresh)
        assertEquals(UiTheme.SILVER, AppThemeState.theme)
        assertEquals(ThemeFontColor.SILVER_DEFAULT, ThemeFontColor.color)
        // ...and a restart on the saved prefs brings both choices back.
        AppThemeState.load(ctx)
        assertEquals(UiTheme.GLASS, AppThemeState.theme)
        assertEquals(red, ThemeFontColor.color)
    }

    @Test
    fun customColourSurvivesThemeChangeDefaultFollowsIt() {
        AppThemeState.setTheme(ctx, UiTheme.SILVER)
        // Resetting under SILVER puts the colour back to a theme default, so the switch to GLASS
        // that follows is expected to move it to GLASS_DEFAULT.
        ThemeFontColor.reset(ctx, UiTheme.SILVER)
        AppThemeState.setTheme(ctx, UiTheme.GLASS)
        assertEquals(ThemeFontColor.GLASS_DEFAULT, ThemeFontColor.color)

        ThemeFontColor.setColor(ctx, red)
        // Once setColor has given a custom red, a theme switch must keep it rather than swap in
        // that theme's default.
        AppThemeState.setTheme(ctx, UiTheme.SILVER)
        assertEquals(red, ThemeFontColor.color)

        ThemeFontColor.reset(ctx, UiTheme.SILVER)
        assertEquals(ThemeFontColor.SILVER_DEFAULT, ThemeFontColor.color)
        AppThemeState.setTheme(ctx, UiTheme.GLASS)
        assertEquals(ThemeFontColor.GLASS_DEFAULT, ThemeFontColor.color)
    }
}
