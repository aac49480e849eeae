package com.fenlezo.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * These are fully opaque ARGB values, with 0xFF in the top byte.
 */
val darkBg  = Color(0xFF0A0A0A)
val Accent  = Color(0xFF00E5A0)   // أخضر مائل للفيروزي
val danger  = Color(0xFFFF4757)   // أحمر
val textPrimary = Color(0xFF00FF00)
/**
 * This is textPrimary at 60% opacity, an alpha of about 153 out of 255.
 */
val TextMuted = textPrimary.copy(alpha = 0.60f)
