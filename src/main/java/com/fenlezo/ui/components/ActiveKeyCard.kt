package com.fenlezo.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.fenlezo.ui.theme.AppThemeState
import com.fenlezo.ui.theme.ThemeFontColor
import com.fenlezo.ui.theme.UiTheme
import kotlin.math.ceil

private val GlassKeyGradient = listOf(
    Color(0x44FFFFFF),
    Color(0x22FFFFFF),
    Color(0x11FFFFFF),
    Color(0x22FFFFFF),
    Color(0x33FFFFFF),
)
private val GlassKeyAccent = Color(0x88FFFFFF)
private val GlassKeyText = Color(0xFFFFFFFF)
private val AnimatedSettingsGradient = listOf(
    Color(0xFF7C828C),
    Color(0xFFD7DCE3),
    Color(0xFFF6F8FA),
    Color(0xFFAEB4BD),
    Color(0xFF868C96),
)
private val AnimatedSettingsAccent = Color(0xFFE9EDF2)

// expiredAt is in seconds since the epoch.
private fun daysLeftText(expiredAt: Long): String {
    val millisLeft = expiredAt * 1_000L - System.currentTimeMillis()
    // Reaching the expiry instant exactly counts as expired, so pluralDays never sees zero.
    if (millisLeft <= 0L) return "Ваш ключ истёк"
    // Rounds any partial day up, so 1 ms left shows 1 day and 25 hours shows 2. The result is
    // never below 1.
    val days = (millisLeft.toDouble() / 86_400_000L).let { ceil(it).toInt() }
    return "Ваш ключ будет действовать $days ${pluralDays(days)}"
}

// Russian plural form of "day" for the given count.
private fun pluralDays(days: Int): String = when {
    // Teens take the "дней" form: 11 and 12..14 fall through to else, while 21 gives "день" and 22
    // gives "дня".
    days % 10 == 1 && days % 100 != 11 -> "день"
    days % 10 in 2..4 && days % 100 !in 12..14 -> "дня"
    else -> "дней"
}

@Composable
private fun capsuleColors(): CapsuleColors {
    // Read so that theme changes trigger recomposition.
    AppThemeState.revision
    return if (AppThemeState.theme == UiTheme.GLASS) CapsuleColors(
        GlassKeyGradient,
        GlassKeyAccent,
        ThemeFontColor.color,
        GlassKeyText,
    ) else CapsuleColors(
        AnimatedSettingsGradient,
        AnimatedSettingsAccent,
        ThemeFontColor.color,
        Color.White,
    )
}
