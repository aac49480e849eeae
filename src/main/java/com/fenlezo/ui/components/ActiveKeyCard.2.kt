package com.fenlezo.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenlezo.data.KeyStorage

// ---------- ОСНОВНОЙ КОМПОНЕНТ ----------

/**
 * Упрощённая карточка: заголовок + название активного ключа.
 * Отображает только активный ключ, без кнопок управления.
 */
@Composable
fun ActiveKeyCard(
    keys: List<KeyStorage.Item>,
    selectedIndex: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    textScale: Float = 1.0f,
    bare: Boolean = false
) {
    // getOrNull means a negative or out-of-range index gives no active key. The card then shows
    // "Ключ не выбран" and an empty expiry line.
    val active = keys.getOrNull(selectedIndex)
    val rawTitle = buildString {
        append("Активный ключ")
        active?.expiresAt?.let {
            append(" — ")
            append(daysLeftText(it))
        }
    }
    // expiresAt is in epoch seconds, so it is scaled to milliseconds before comparing. A missing
    // key or a null expiry gives false through "== true". Exactly zero time left counts as
    // expired, which matches daysLeftText.
    val expired = active?.expiresAt?.let { (it * 1000) - System.currentTimeMillis() <= 0 } == true

    val cap     = capsuleColors()
    val bg      = cap.bg
    val border  = cap.border
    val engrave = cap.engrave
    val light   = cap.light

    // Every size scales with textScale. For example, 1.5 gives 3 dp frame padding and a 24 dp
    // outer corner.
    val framePadding = (2 * textScale).dp
    val contentTopGap = (3f * textScale).dp
    val recessRounding = (10 * textScale).dp
    val recessInsetH = (5 * textScale).dp
    val recessInsetV = (3f * textScale).dp

    val corner   = RoundedCornerShape((16 * textScale).dp)
    val cornerSm = RoundedCornerShape(recessRounding)
    val spe = bg
    
    // With bare set, the clip, border and background are dropped. Click handling and padding still
    // apply.
    val outerShell = (if (bare) Modifier else Modifier
        .clip(corner)
        .border(1.dp, border.copy(alpha = 0.80f), corner)
        .drawBehind {
            val w = size.width; val h = size.height
            drawRect(Brush.linearGradient(spe, Offset(0f, 0f), Offset(w, h)))
            drawRect(Brush.verticalGradient(listOf(Color(0x55FFFFFF), Color(0x00FFFFFF), Color(0x22000000)), 0f, h))
        })

    // outerShell comes before clickable and padding. The click area then includes framePadding and
    // stays inside the rounded shell.
    Box(
        modifier = modifier
            .then(outerShell)
            .clickable(onClick = onClick)
            .padding(framePadding),
        contentAlignment = Alignment.TopStart
    ) {

        Column(Modifier.fillMaxWidth()) {
            // Срок действия активного ключа
            AutoFitEngravedText(
                text = active?.expiresAt?.let { daysLeftText(it) } ?: "",
                maxFontSize = (14 * textScale).sp,
                engrave = if (expired) Color(0xFF7A1B1B) else engrave,
                light = light,
                bold = false,
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(Modifier.height(contentTopGap))

            // Название активного ключа
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(cornerSm)
                    .drawBehind {
                        val w = size.width; val h = size.height
                        // The dark-to-light gradient plus a dark top line and a light bottom line
                        // make the name area look recessed. Those two lines are 2 px high, not 2
                        // dp, so they do not scale with textScale.
                        drawRect(Brush.verticalGradient(listOf(Color(0x88000000), Color(0x33000000), Color(0x22FFFFFF)), 0f, h))
                        drawRect(Color(0x66000000), topLeft = Offset(0f, 0f), size = Size(w, 2f))
                        drawRect(Color(0x99FFFFFF), topLeft = Offset(0f, h - 2f), size = Size(w, 2f))
                    }
                    .border(1.dp, Color(0x55000000), cornerSm)
                    .heightIn(min = (20 * textScale).dp)
                    .padding(horizontal = recessInsetH, vertical = recessInsetV),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {

                val activeTitle = active?.name ?: "Ключ не выбран"

                AutoFitEngravedText(
                    text = activeTitle,
                    maxFontSize = (15 * textScale).sp,
                    engrave = engrave,
                    light = light,
                    bold = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}

// ---------- ВНУТРЕННИЕ БЛОКИ ----------

@Composable
private fun AutoFitEngravedText(
    text: String,
    maxFontSize: TextUnit,
    engrave: Color,
    light: Color,
    bold: Boolean = false,
    modifier: Modifier = Modifier
) {
    BoxWithConstraints(modifier = modifier) {
        // Converted to pixels so it can be compared with the measured layout width, which is also
        // in pixels.
        val maxWidthPx   = with(LocalDensity.current) { maxWidth.toPx() }
        val measurer     = rememberTextMeasurer()
        val style        = TextStyle(
            color     = engrave,
            fontSize  = maxFontSize,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium,
            fontFamily = FontFamily.SansSerif,
            shadow    = Shadow(
                color      = light.copy(alpha = 0.95f),
                offset     = Offset(0f, 1.2f),
                blurRadius = 0.8f
            )
        )
        // Measures the text on one line at the full font size. If it is wider than the box, only
        // the letter spacing is tightened by 0.8 sp. The font size always stays maxFontSize.
        val lay = measurer.measure(text = text, style = style, maxLines = 1)
        val ok  = lay.size.width <= maxWidthPx
        Text(
            text     = text,
            maxLines = 1,
            softWrap = false,
            fontSize = maxFontSize,
            style    = style,
            textAlign = androidx.compose.ui.text.style.TextAlign.Start,
            modifier = Modifier.fillMaxWidth().padding(end = 2.dp),
            letterSpacing = if (ok) 0.sp else (-0.8).sp
        )
    }
}

/** Вспомогательная функция: возвращает строку с количеством дней «осталось». */
private fun daysLeftText(epochSeconds: Long): String {
    // Seconds are converted to milliseconds. Integer division rounds down, so 1.9 days left
    // (164,160 s) shows as 1 day, and anything under 86,400 s shows "меньше суток".
    val left = epochSeconds * 1000 - System.currentTimeMillis()
    if (left <= 0) return "истек срок"
    val totalSeconds = left / 1000
    val days         = totalSeconds / (24 * 3600)
    return when {
        days >= 1 -> {
            val suffix = when {
                days % 10L == 1L && days % 100L != 11L -> "осталось"
                else -> "осталось"
            }
            "$days дн. $suffix"
        }
        else -> "меньше суток"
    }
}

/**
 * bg holds gradient stops drawn diagonally from the top-left to the bottom-right corner of the
 * card.
 */
private data class CapsuleColors(
    val bg: List<Color>,
    val border: Color,
    val engrave: Color,
    val light: Color
)

/** Цвета капсул — серебро. */
@Composable
private fun capsuleColors(): CapsuleColors = CapsuleColors(
    bg      = listOf(Color(0xFFD8DADC), Color(0xFF9D9FA2), Color(0xFFE6E8EA)),
    border  = Color(0xFF5A5C60),
    engrave = Color(0xFF25272A),
    light   = Color(0xFFFFFFFF)
)
