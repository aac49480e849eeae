@file:JvmName("UiScaleKt")

package com.fenlezo.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

object UiScale {

    // Базовая короткая сторона эталонного устройства (в dp).
    const val BASE_SHORT_SIDE_DP = 450f

    // Границы коэффициента: не уменьшаем сильнее MIN и не увеличиваем сильнее MAX.
    const val MIN = 0.8f
    const val MAX = 1.15f

    // Возвращает коэффициент масштаба UI; в альбомной ориентации — 1.
    // Физический размер = dp × scale.
    fun compute(widthDp: Int, heightDp: Int): Float {
        // A square screen (width equal to height) counts as portrait and is scaled.
        val isLandscape = widthDp > heightDp
        if (isLandscape) return 1f
        // In portrait the width is the short side, e.g. 360 dp gives 0.8, 450 gives 1.0, 600 is
        // capped at 1.15.
        val shortSide = widthDp.toFloat()
        return (shortSide / BASE_SHORT_SIDE_DP).coerceIn(MIN, MAX)
    }
}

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
