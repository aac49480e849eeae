package com.fenlezo.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppBackgroundTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun backgroundRules() {
        // An image wider than 2048 px is decoded at a power-of-two sample that fits.
        val wide = File(ctx.cacheDir, "wide.png")
        wide.outputStream().use { Bitmap.createBitmap(4100, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(AppBackground.save(ctx, Uri.fromFile(wide)))
        assertEquals(1025, AppBackground.loadBitmap(ctx)!!.width)

        // A picked file that cannot be read is refused and the saved one stays.
        assertFalse(AppBackground.save(ctx, Uri.fromFile(File(ctx.cacheDir, "missing.png"))))
        assertTrue(AppBackground.hasCustom(ctx))

        // A saved path whose file is gone counts as no custom background.
        File(ctx.filesDir, "user_bg").delete()
        assertFalse(AppBackground.hasCustom(ctx))
        assertNull(AppBackground.loadBitmap(ctx))

        // An unknown stored scale falls back to FILL.
        ctx.getSharedPreferences("app_bg", Context.MODE_PRIVATE).edit().putString("scale_mode", "zoom").commit()
        assertEquals(AppBackground.ScaleMode.FILL, AppBackground.loadScale(ctx))
    }
}
