@file:JvmName("TvCursorKt")

package com.fenlezo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

@Composable
fun TvCursorOverlay(screenW: Float, screenH: Float) {
    // Cursor coordinates are pixels; density converts them to dp, e.g. x=500 at density 2 gives
    // (500-14)/2 = 243dp.
    val density = LocalDensity.current
    // Runs after every composition; ensureInit only acts the first time.
    SideEffect { TvCursor.ensureInit(screenW, screenH) }

    Box(modifier = Modifier.fillMaxSize()) {
        // 28dp dot centered on the cursor position (offset by half its size in px)
        Box(
            modifier = Modifier
                .offset(
                    with(density) { (TvCursor.x - 14f).toDp() },
                    with(density) { (TvCursor.y - 14f).toDp() }
                )
                .size(28.dp)
                .alpha(0.9f)
                .background(Color(0xFFFFEB3B), CircleShape)
        )
    }
}
