package com.fenlezo.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The translucent glass fill, top to bottom, of GlassCard and the Glass-theme GlassDialog. */
internal val GlassPanelColors = listOf(Color(0x33FFFFFF), Color(0x14FFFFFF), Color(0x33000000))

/** Translucent glass panel with a light rim; the content is drawn on top of it. */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier
            .clip(shape)
            .border(1.dp, Color(0x55FFFFFF), shape)
            .drawBehind {
                drawRect(brush = Brush.verticalGradient(GlassPanelColors, 0f, size.height))
            },
    ) {
        content()
    }
}
