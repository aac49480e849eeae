/*
 * Draws a clickable icon tile with a frosted look: a transparent rounded Card with a faint white
 * border, filled with a vertical gradient and holding the drawable centered and scaled to fit. The
 * caller's modifier drives sizing, held between 40 and 56 dp.
 */
package com.fenlezo.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun LiquidGlassIconButton(
    @DrawableRes iconRes: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    val baseShape = RoundedCornerShape(12.dp)
    // Falls back to a 48 dp square only when the caller passed the bare Modifier object; any
    // chained modifier, even one without a size, leaves sizing to the caller within the 40–56 dp
    // bounds.
    val baseModifier = if (modifier == Modifier) Modifier.size(48.dp) else Modifier
    // The min and max bounds come before the 48 dp default, so a caller's own size is kept within
    // 40–56 dp.
    val clickModifier = modifier
        .defaultMinSize(minWidth = 40.dp, minHeight = 40.dp)
        .sizeIn(maxWidth = 56.dp, maxHeight = 56.dp)
        .then(baseModifier)
        .clickable(onClick = onClick)

    Card(
        modifier = clickModifier,
        shape = baseShape,
        colors = CardDefaults.cardColors(
            containerColor = Color.Transparent,
        ),
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.14f)),
    ) {
        // Fills the card so the transparent container shows only this gradient, which runs from a
        // light top to a slight dark tint at the bottom.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        listOf(
                            Color.White.copy(alpha = 0.18f),
                            Color.White.copy(alpha = 0.08f),
                            Color.Black.copy(alpha = 0.10f),
                        )
                    ),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // With the 48 dp default, the 8 dp padding leaves a 32 dp area that ContentScale.Fit
            // fills without cropping or distortion.
            Image(
                painter = painterResource(iconRes),
                contentDescription = contentDescription,
                modifier = Modifier
                    .padding(8.dp)
                    .fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}
