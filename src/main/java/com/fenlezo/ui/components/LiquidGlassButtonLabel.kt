package com.fenlezo.ui.components

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

/**
 * Measures the label itself, then shrinks it. Measurement and Text must share weight and letter
 * spacing, or the width that fit would not match the drawn width.
 */
@Composable
fun BoxWithConstraintsScope.LiquidGlassButtonLabel(
    fontSize: Int,
    text: String,
    disabled: Boolean,
    textColor: Color,
) {
    val measurer = rememberTextMeasurer()
    val availW = constraints.maxWidth
    val base = fontSize.toFloat()

    // Shrink the font in half-sp steps until the single-line label fits the available width.
    val chosen = run {
        var f = base
        // The font never goes below 7sp. A base at or under 7 is used unmeasured. If nothing fits,
        // 7sp is clipped.
        while (f > 7f) {
            val layout = measurer.measure(
                text = text,
                style = TextStyle(
                    fontSize = f.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.06f.sp,
                ),
                softWrap = false,
                maxLines = 1,
            )
            // Both widths are in pixels.
            if (layout.size.width <= availW) break
            f -= 0.5f
        }
        f
    }

    Text(
        text = text,
        color = if (disabled) textColor.copy(alpha = 0.4f) else textColor,
        fontSize = chosen.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.06f.sp,
        overflow = TextOverflow.Clip,
        softWrap = false,
        maxLines = 1,
    )
}
