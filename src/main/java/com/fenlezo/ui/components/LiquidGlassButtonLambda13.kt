package com.fenlezo.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Stores every button argument so that invoke can pass them on unchanged, together with the
 * composer and changed flags it receives.
 */
class LiquidGlassButtonLambda13(
    val text: String,
    val onClick: () -> Unit,
    val modifier: Modifier,
    val shape: Shape,
    val color: Long,
    val enabled: Boolean,
    val maxLines: Int,
    val icon: ImageVector?,
    val iconRes: Int?,
    val contentDescription: String,
    val cornerRadius: Float,
    val selected: Boolean,
    val color1: Long,
    val color2: Long,
    val flag2: Boolean,
    val tint: Color?,
    val styleA: Int,
    val styleB: Int,
    val styleC: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // The argument order must match LiquidGlassButtonContent's parameter order exactly, with
        // composer and changed last.
        LiquidGlassButtonContent(
            text,
            onClick,
            modifier,
            shape,
            color,
            enabled,
            maxLines,
            icon,
            iconRes,
            contentDescription,
            cornerRadius,
            selected,
            color1,
            color2,
            flag2,
            tint,
            styleA,
            styleB,
            styleC,
            composer,
            changed,
        )
    }
}
