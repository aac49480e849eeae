package com.fenlezo.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Pressed-state accessors of the engraved plate button.
private fun engravedPlateButtonIsPressed(isPressed: MutableState<Boolean>): Boolean {
    val pressedState = isPressed

    return pressedState.value
}

private fun setEngravedPlateButtonPressed(
    isPressed: MutableState<Boolean>,
    value: Boolean,
) {
    isPressed.value = value
}

/** Engraved label whose font size shrinks (down to 7 sp) so one line fits the available width. */
@Composable
private fun AutoFitEngravedSilver(
    text: String,
    baseFontSize: Float,
    engrave: Color,
    light: Color,
    weight: FontWeight,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val availPx = with(LocalDensity.current) { maxWidth.toPx() }
        val measurer = rememberTextMeasurer()
        val fontSize =
            remember(text, availPx, baseFontSize) {
                var size0 = baseFontSize
                // A zero width, for example before layout, or empty text keeps the base size
                // unchanged.
                if (availPx > 0f && text.isNotEmpty()) {
                    // This measures one unwrapped line in the same weight, so the width reflects
                    // the whole string.
                    val w0 = measurer.measure(
                        text = text,
                        style = TextStyle(fontWeight = weight),
                        softWrap = false,
                        maxLines = 1,
                    ).size.width.toFloat()
                    // Text width is taken to scale linearly with font size, so the base size is
                    // multiplied by availPx / w0. For example, base 16, availPx 200 and w0 400
                    // give 8. The result is clamped so it never grows past the base and never
                    // drops below 7 sp.
                    if (w0 > 0f) size0 = (baseFontSize * (availPx / w0)).coerceIn(7f, baseFontSize)
                }
                size0
            }
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Light copy shifted down by 1 dp gives the engraved look.
            Text(
                text = text,
                modifier = Modifier.offset(y = 1.dp),
                color = light.copy(alpha = 0.9f),
                fontSize = fontSize.sp,
                fontWeight = weight,
                softWrap = false,
                maxLines = 1,
            )
            // Drawn second so the engrave colour sits on top, leaving the light copy visible only
            // as a 1 dp lower edge.
            Text(
                text = text,
                color = engrave,
                fontSize = fontSize.sp,
                fontWeight = weight,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
