@file:JvmName("UiScaleKt")

package com.fenlezo.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

@Composable
fun rememberUiScale(): Float {
    val cfg = LocalConfiguration.current
    // Keyed on both dimensions, so rotation or a window resize recomputes the factor.
    return remember(cfg.screenWidthDp, cfg.screenHeightDp) {
        UiScale.compute(cfg.screenWidthDp, cfg.screenHeightDp)
    }
}

fun Dp.scaled(scale: Float): Dp = this * scale
/**
 * Multiplies before converting, so 14.scaledSp(0.9f) gives 12.6 sp rather than a rounded integer.
 */
fun Int.scaledSp(scale: Float): TextUnit = (this * scale).sp
fun Float.scaledSp(scale: Float): TextUnit = (this * scale).sp
