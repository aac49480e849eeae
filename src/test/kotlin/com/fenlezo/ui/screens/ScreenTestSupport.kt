package com.fenlezo.ui.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import java.io.File

/** Draws [view] into a PNG under target/screenshots; call on the UI thread. */
fun saveScreenshot(view: View, name: String) {
    val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bmp))
    val dir = File("target/screenshots").apply { mkdirs() }
    File(dir, "$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** Engraved labels draw their text more than once; the first copy stands for all. */
fun ComposeTestRule.node(text: String) = onAllNodesWithText(text).onFirst()

fun ComposeTestRule.absent(text: String) = onAllNodesWithText(text).assertCountEquals(0)
