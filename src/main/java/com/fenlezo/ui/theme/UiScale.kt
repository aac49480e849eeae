package com.fenlezo.ui.theme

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
