package com.fenlezo.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.fenlezo.ui.theme.AppThemeState
import com.fenlezo.ui.theme.ThemeFontColor
import com.fenlezo.ui.theme.UiTheme

/**
 * «Серебряная» плашка под текстом: серебряный градиентный корпус,
 * блик сверху, две тусклые насечки по краям и светлая рамка.
 * В теме GLASS вместо этого рисуется полупрозрачная стеклянная
 * плашка с рамкой цвета шрифта темы.
 */
@Composable
private fun SilverTextPlate(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Чтение ревизии подписывает плашку на перерисовку при смене темы.
    AppThemeState.revision
    // One shape is shared by clip and border, so the painted body and the frame have the same
    // rounded outline.
    val corner = RoundedCornerShape(14.dp)
    // Every theme except GLASS gets the silver plate.
    if (AppThemeState.theme != UiTheme.GLASS) {
        val silverColors = listOf(
            Color(0xFF7C828C), Color(0xFFD7DCE3), Color(0xFFF6F8FA),
            Color(0xFFAEB4BD), Color(0xFF868C96),
        )
        // Clip comes before drawBehind, so the rectangles below are cut to the rounded corners.
        // Padding comes last, so the content sits inside the border.
        Box(
            modifier
                .clip(corner)
                .drawBehind {
                    // These sizes are in pixels, not dp, so the insets and stroke widths below are
                    // raw pixels and look thinner on dense screens.
                    val w = size.width
                    val h = size.height
                    // Серебряный корпус.
                    drawRect(Brush.linearGradient(silverColors, start = Offset(0f, 0f), end = Offset(w, h)))
                    // Блик сверху, затемнение снизу.
                    drawRect(Brush.verticalGradient(listOf(
                        Color(0x55FFFFFF), Color(0x00FFFFFF), Color(0x22000000),
                    ), startY = 0f, endY = h))
                    // Тусклые насечки по краям.
                    val insets = floatArrayOf(4f, 6f)
                    // This draws two nested frames. On a 100x40 plate the first is at (4,4) with
                    // size 92x32 and the second at (6,6) with size 88x28. Each 2px stroke is
                    // centred on its edge, so they cover bands 3–5 and 5–7 and touch without a
                    // gap.
                    for (i in 0 until 2) {
                        val inset = insets[i]
                        drawRect(
                            Color(0xFF000000).copy(alpha = 0.55f),
                            topLeft = Offset(inset, inset),
                            size = Size(w - inset * 2f, h - 2f * inset),
                            style = Stroke(2f),
                        )
                    }
                }
                .border(1.dp, Color(0xFFE9EDF2).copy(alpha = 0.8f), corner)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
    } else {
        // Стеклянная плашка: полупрозрачный вертикальный градиент
        // и рамка цвета шрифта темы.
        Box(
            modifier
                .clip(corner)
                .drawBehind {
                    val h = size.height
                    drawRect(Brush.verticalGradient(listOf(
                        Color(0x33FFFFFF), Color(0x15FFFFFF), Color(0x33000000),
                    ), startY = 0f, endY = h))
                }
                .border(1.5.dp, ThemeFontColor.color.copy(alpha = 0.85f), corner)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The padding and alignment match the silver branch, so the text does not shift when
            // the theme changes.
            content()
        }
    }
}
