package com.fenlezo.ui.components

import androidx.compose.ui.graphics.Color

// ================== 配色封装工具 ==================
private data class CapsuleColors(
    val bg: List<Color>,
    val border: Color,
    val engrave: Color,
    val light: Color
)
