package com.fenlezo.ui.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.core.app.ActivityOptionsCompat
import com.fenlezo.ui.components.AppBackground
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class BackgroundSettingsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun pickedImageIsSavedAndItsScaleChosen() {
        val ctx = rule.activity
        val picked = File(ctx.cacheDir, "picked.png")
        picked.outputStream().use { Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The system picker answers with the file at once.
        val picker = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
                }
            }
        }
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) { BackgroundSettingsScreen(onBack = {}) }
        }
        rule.runOnUiThread { saveScreenshot(rule.activity.window.decorView, "background") }
        rule.node("Сменить фон").performClick()
        rule.waitForIdle()
        val saved = File(ctx.filesDir, "user_bg")
        assertArrayEquals(picked.readBytes(), saved.readBytes())

        // The scale dialog opened on its own: preview one mode, then confirm it.
        rule.node("Вписать").performClick()
        rule.waitForIdle()
        assertEquals(AppBackground.ScaleMode.FIT, AppBackground.loadScale(ctx))
        rule.node("✓  Вписать").assertExists()
        rule.runOnUiThread { saveScreenshot(ShadowDialog.getLatestDialog().window!!.decorView, "background-scale-dialog") }
        rule.node("Подтвердить").performClick()
        rule.absent("Формат фона")
        assertEquals(AppBackground.ScaleMode.FIT, AppBackground.loadScale(ctx))

        rule.node("Настроить фон").performClick()
        rule.node("Оригинальный фон").performClick()
        rule.waitForIdle()
        assertFalse(saved.exists())
        rule.absent("Формат фона")
    }
}
