/*
 * Checks how a background image is chosen, saved to filesDir/user_bg, scaled and reset. On a
 * phone, an ActivityResultRegistry provided through composition answers the picker at once with a
 * local PNG. The screen copies that file and opens the scale dialog, where a tapped mode is stored
 * right away and kept on confirm. On a TV (leanback feature) with READ_MEDIA_IMAGES granted, the
 * picture comes from the screen's own grid of external-storage images.
 */
package com.fenlezo.ui.screens

import android.Manifest
import android.os.Environment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import org.robolectric.Shadows.shadowOf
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
        // A solid 40x80 PNG; only its bytes matter, since they are compared with the copy the
        // screen saves.
        picked.outputStream().use { Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The system picker answers with the file at once.
        val picker = object : ActivityResultRegistryOwner {
            // onLaunch dispatches RESULT_OK with the file's Uri immediately, so no picker activity
            // runs.
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
                }
            }
        }
        // Providing the owner through LocalActivityResultRegistryOwner puts its registry in place
        // of the activity's own registry for launchers created in this content.
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) { BackgroundSettingsScreen(onBack = {}) }
        }
        rule.runOnUiThread { saveScreenshot(rule.activity.window.decorView, "background") }
        rule.node("Сменить фон").performClick()
        rule.waitForIdle()
        val saved = File(ctx.filesDir, "user_bg")
        // The saved file must be a byte-for-byte copy, not a re-encoded image.
        assertArrayEquals(picked.readBytes(), saved.readBytes())

        // The scale dialog opened on its own: preview one mode, then confirm it.
        rule.node("Вписать").performClick()
        rule.waitForIdle()
        // Tapping a mode stores it even before confirming.
        assertEquals(AppBackground.ScaleMode.FIT, AppBackground.loadScale(ctx))
        // The check mark prefix marks the mode that is now selected.
        rule.node("✓  Вписать").assertExists()
        // The dialog has its own window, reached through ShadowDialog, so it is captured
        // separately from the activity.
        rule.runOnUiThread { saveScreenshot(ShadowDialog.getLatestDialog().window!!.decorView, "background-scale-dialog") }
        rule.node("Подтвердить").performClick()
        rule.absent("Формат фона")
        // Confirming keeps the mode that was previewed.
        assertEquals(AppBackground.ScaleMode.FIT, AppBackground.loadScale(ctx))

        rule.node("Настроить фон").performClick()
        rule.node("Оригинальный фон").performClick()
        rule.waitForIdle()
        // Going back to the original background deletes the saved file and opens no scale dialog.
        assertFalse(saved.exists())
        rule.absent("Формат фона")
    }

    @Test
    fun onTvThePictureIsPickedFromTheDeviceGrid() {
        val ctx = rule.activity
        // The leanback feature marks the device as a TV, and the media permission lets the screen
        // list pictures from external storage.
        shadowOf(ctx.packageManager).setSystemFeature("android.software.leanback", true)
        shadowOf(ctx.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // The picture goes under external storage's Pictures folder; mkdirs creates that folder
        // first.
        val picked = File(Environment.getExternalStorageDirectory(), "Pictures/tv.png").apply { parentFile!!.mkdirs() }
        picked.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFCC6633.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        rule.setContent { BackgroundSettingsScreen(onBack = {}) }
        rule.node("Сменить фон").performClick()
        // The grid is the one scrollable node; it is awaited for up to 5 s because it only appears
        // some time after the click.
        rule.waitUntil(5_000) { rule.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.runOnUiThread { saveScreenshot(rule.activity.window.decorView, "tv-image-picker") }

        // The grid's first cell holds the picture.
        val grid = rule.onNode(hasScrollAction()).fetchSemanticsNode().boundsInRoot
        // Four equal cells after three 8 dp gaps: a 720 px wide grid at density 2 gives (720 - 48)
        // / 4 = 168 px cells, so the click lands 84 px right of and 84 px below the grid's
        // top-left corner.
        val cell = (grid.width - 3 * 8 * rule.density.density) / 4
        rule.onRoot().performTouchInput { click(Offset(grid.left + cell / 2, grid.top + cell / 2)) }
        rule.waitForIdle()
        assertArrayEquals(picked.readBytes(), File(ctx.filesDir, "user_bg").readBytes())
        // Picking from the grid also opens the scale dialog.
        rule.node("Формат фона").assertExists()
    }
}
