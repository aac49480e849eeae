package com.fenlezo.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.unit.sp
import com.fenlezo.ui.theme.AppThemeState
import com.fenlezo.ui.theme.ThemeFontColor
import com.fenlezo.ui.theme.UiTheme

@Composable
private fun EngravedKeyText(
    text: String,
    fontSize: TextUnit,
    engrave: Color,
    light: Color,
    bold: Boolean,
) {
    Box(contentAlignment = Alignment.Center) {
        // The light copy is drawn first, 1dp lower, so the engraved copy covers it and leaves only
        // a bottom highlight edge.
        Text(
            text = text,
            color = light.copy(alpha = 0.9f),
            fontSize = fontSize,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium,
            modifier = Modifier.offset(y = 1.dp),
            softWrap = false,
            maxLines = 1,
        )
        Text(
            text = text,
            color = engrave,
            fontSize = fontSize,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium,
            softWrap = false,
            maxLines = 1,
        )
    }
}

// Engraved single-line text whose font shrinks so it fits the available width

@Composable
private fun AutoFitEngravedText(text: String, maxFontSize: TextUnit, engrave: Color, light: Color, bold: Boolean, modifier: Modifier = Modifier) {
    // Read so the text recomposes when the theme changes
    AppThemeState.revision
    val isE = AppThemeState.theme == UiTheme.GLASS
    // An unspecified size has no usable value, so 14 is the fallback.
    val base = if (maxFontSize.isUnspecified) 14f else maxFontSize.value
    BoxWithConstraints(modifier) {
        val maxPx = with(LocalDensity.current) { maxWidth.toPx() }
        val fw = if (bold) FontWeight.Bold else FontWeight.Medium

        val measurer = rememberTextMeasurer()
        val fitSize = remember(text, maxPx, base) {
            // Measure the text at the base size and scale it down in proportion to fit, never below 7

            var size = base
            // With no measured width or empty text, the base size is kept.
            if (maxPx > 0f && text.isNotEmpty()) {
                val w = measurer.measure(text, style = TextStyle(fontWeight = fw), softWrap = false, maxLines = 1).size.width.toFloat()
                // Width scales roughly linearly with font size, so base 14, maxPx 200 and w 400
                // give 7; w 100 gives 28, capped back to 14. The w > 0 check prevents a division
                // by zero.
                if (w > 0f) size = (base * (maxPx / w)).coerceIn(7f, base)
            }
            size
        }

        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The GLASS theme drops the highlight layer and uses the theme font colour.
            if (!isE) {
                Text(text, fontSize = fitSize.sp, fontWeight = fw, color = light.copy(alpha = 0.9f), modifier = Modifier.offset(y = 1.dp), softWrap = false, maxLines = 1)
            }
            Text(text, fontSize = fitSize.sp, fontWeight = fw, color = if (isE) ThemeFontColor.color else engrave, softWrap = false, maxLines = 1)
        }
    }
}
