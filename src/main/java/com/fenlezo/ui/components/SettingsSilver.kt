package com.fenlezo.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.fenlezo.ui.theme.AppThemeState
import com.fenlezo.ui.theme.ThemeFontColor
import com.fenlezo.ui.theme.UiTheme

/**
 * Five stops laid out corner to corner: dark, light, brightest, mid, dark.
 */
val SilverColors = listOf(
    Color(0xFF7C828C), Color(0xFFD7DCE3), Color(0xFFF6F8FA), Color(0xFFAEB4BD), Color(0xFF868C96)
)
val SilverBorder = Color(0xFFE9EDF2)
val SilverEngrave = Color(0xFF2A2F36)
val SilverLight = Color.White

/**
 * With onPlate false there is no frame, fill or padding, only the optional width fill and click
 * handling.
 */
@Composable
fun EngravedText(
    text: String,
    fontSize: TextUnit,
    engrave: Color = ThemeFontColor.color,
    light: Color = SilverLight,
    bold: Boolean = false,
    modifier: Modifier = Modifier,
    onPlate: Boolean = true,
    onClick: (() -> Unit)? = null,
    fillWidth: Boolean = false,
) {
    val weight = if (bold) FontWeight.Bold else FontWeight.Medium
    val plate = RoundedCornerShape(8.dp)
    // Read the theme revision so this recomposes on theme changes.
    @Suppress("UNUSED_EXPRESSION") AppThemeState.revision
    val glass = AppThemeState.theme == UiTheme.GLASS
    // Theme accent colour, used for the glass border.
    val accent = ThemeFontColor.color
    // Order matters: clip comes first so the border and gradients stay inside the rounded corners,
    // and padding comes after drawing so the plate also fills the padded area. Clickable is
    // applied last, inside the padding, so the touch area is the content box and not the whole
    // plate.
    Box(
        modifier.then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
            .then(
                if (onPlate) Modifier
                    .clip(plate)
                    // Glass: an accent-coloured frame; otherwise a silver one.
                    .border(
                        1.dp,
                        if (glass) accent.copy(alpha = 0.75f) else SilverBorder.copy(alpha = 0.7f),
                        plate,
                    )
                    .drawBehind(remember<DrawScope.() -> Unit>(glass) {
                        {
                            // The draw lambda is remembered with glass as its key, so it is
                            // rebuilt only when the theme switches between glass and silver. Size
                            // is read from the draw scope at draw time, so size changes need no
                            // key.
                            if (glass) {
                                // Glass: a translucent white-to-dark sheen.
                                drawRect(brush = Brush.verticalGradient(listOf(Color(0x33FFFFFF), Color(0x14FFFFFF), Color(0x33000000)), 0f, size.height))
                            } else {
                                // Silver: a diagonal metal gradient with a vertical highlight on top.
                                drawRect(brush = Brush.linearGradient(SilverColors, Offset(0f, 0f), Offset(size.width, size.height)))
                                // This is drawn after the metal gradient, so it layers over it as
                                // a sheen.
                                drawRect(brush = Brush.verticalGradient(listOf(Color(0x55FFFFFF), Color(0x00FFFFFF), Color(0x22000000)), 0f, size.height))
                            }
                        }
                    })
                    .padding(horizontal = 8.dp, vertical = 3.dp)
                else Modifier
            )
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // Only the numeric value of fontSize is passed as the base size, so its unit is not
        // carried along.
        AutoFitEngravedSilver(
            text = text,
            baseFontSize = fontSize.value,
            engrave = engrave,
            light = light,
            weight = weight
        )
    }
}
