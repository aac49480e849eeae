package com.fenlezo.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SilverPillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    textScale: Float = 1f
) {
    val capsuleCols = capsuleColors()
    val silverColors = capsuleCols.bg
    val borderColor = capsuleCols.border
    val engraveColor = capsuleCols.engrave
    val lightColor = capsuleCols.light
    // textScale scales radius, padding and font size together to keep proportions; at 1.5 the
    // radius becomes 24.dp.
    val corner = RoundedCornerShape(16.dp * textScale)
    // Modifier order matters: clip comes first so both gradients stay inside the rounded shape,
    // and padding follows clickable so taps on the padded area still count.
    Box(
        modifier = modifier
            .clip(corner)
            .border(1.dp, borderColor.copy(alpha = 0.8f), corner)
            .drawBehind {
                val gradient = Brush.linearGradient(
                    colors = silverColors,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, size.height)
                )
                drawRect(gradient)
                val glint = Brush.verticalGradient(
                    colors = listOf(
                        Color(0x55FFFFFF),
                        Color(0x00FFFFFF),
                        Color(0x22000000)
                    ),
                    startY = 0f,
                    endY = size.height
                )
                // Drawn after the base gradient so this sheen sits on top of it.
                drawRect(glint)
            }
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp * textScale, vertical = 12.dp * textScale),
        contentAlignment = Alignment.Center
    ) {
        AutoFitEngravedText(
            text = text, maxFontSize = 13.sp * textScale,
            engrave = engraveColor, light = lightColor, bold = true,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
