/*
 * Defines one dark and one light Material 3 color scheme, both sharing the same green primary and
 * secondary colors, and wraps the given content in MaterialTheme using one of them.
 */
package com.fenlezo.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Color roles not passed here keep the defaults that darkColorScheme supplies.
 */
private val DarkColorScheme: ColorScheme = darkColorScheme(
    primary = Color(0xFF00C853),
    onPrimary = Color.White,
    secondary = Color(0xFF009624),
    background = Color(0xFF121212),
    onBackground = Color.White,
    surface = Color(0xFF1E1E1E),
    onSurface = Color.White
)

private val LightColorScheme: ColorScheme = lightColorScheme(
    primary = Color(0xFF00C853),
    onPrimary = Color.White,
    secondary = Color(0xFF009624),
    background = Color(0xFFF5F5F5),
    onBackground = Color.Black,
    surface = Color.White,
    onSurface = Color.Black
)

@Composable
fun SmartVPNTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit
) {
    // Because darkTheme defaults to true, a caller that omits the argument always gets the dark
    // scheme, whatever the system setting.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    MaterialTheme(colorScheme = colorScheme, content = content)
}
