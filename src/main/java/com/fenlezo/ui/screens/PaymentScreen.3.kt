package com.fenlezo.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlezo.model.Tariff
import com.fenlezo.ui.components.ThemedButton

// Карточка тарифа: бейдж, название, кнопка оплаты; ниже цена, дни, устройства и отметка выбора.
@Composable
private fun TariffCard(
    tariff: Tariff,
    isSelected: Boolean,
    uiScale: Float,
    scale: Float = 1f,
    widthFraction: Float = 1f,
    landscape: Boolean = false,
    onPayClick: () -> Unit = {},
    onClick: () -> Unit
) {
    // Non-numeric day or device strings fall back to 0, so the card still renders, and the plural
    // helpers receive 0.
    val days = tariff.days.toIntOrNull() ?: 0
    val devices = tariff.devices.toIntOrNull() ?: 0
    // The same neon green is used for the thick selected border and for the "✓ Выбрано" mark, so
    // the two always match.
    val neon = Color(0xFF00FF00)

    val contentInsetH = (6f * uiScale).dp   // левый/правый отступ основного содержимого

    val bgColors: List<Color>
    val borderColor: Color
    val badge: String
    val engraveColor: Color
    val lightColor: Color
    // Only "year" and "quarter" get their own palettes; any other id, including unknown ones,
    // falls through to the copper style and the 🥉 badge.
    when (tariff.id) {
        "year"    -> {
            bgColors = listOf(Color(0xFF8A6A12), Color(0xFFE8C34A), Color(0xFFFBE38A), Color(0xFFC89B2B), Color(0xFF9A7518))
            borderColor = Color(0xFFFFE066)
            engraveColor = Color(0xFF4A3300)  // emboss dark / warm cream light
            lightColor = Color(0xFFFFF3B0)
            badge = "🏆"
        }
        "quarter" -> {
            bgColors = listOf(Color(0xFF7C828C), Color(0xFFD7DCE3), Color(0xFFF6F8FA), Color(0xFFAEB4BD), Color(0xFF868C96))
            borderColor = Color(0xFFE9EDF2)
            engraveColor = Color(0xFF2A2F36)
            lightColor = Color(0xFFFFFFFF)
            badge = "🥈"
        }
        else      -> {
            bgColors = listOf(Color(0xFF6B3F1D), Color(0xFFC08552), Color(0xFFE0A96D), Color(0xFF8C5A2B), Color(0xFF5A3417))
            borderColor = Color(0xFFE8B87A)
            // copper bottom
            engraveColor = Color(0xFF2E1808)
            lightColor = Color(0xFFF7D9AE)
            badge = "🥉"
        }
    }

    // Modifier order matters: clip comes before border and drawBehind so the gradients stay inside
    // the rounded corners, and clickable comes before padding so the inset area is tappable too.
    Box(
        modifier = Modifier
            .fillMaxWidth(widthFraction)
            .wrapContentWidth(Alignment.CenterHorizontally)
            .then(if (landscape) Modifier.heightIn(max = (66f * uiScale).dp) else Modifier)
            .clip(RoundedCornerShape(16.dp))
            .border(
                if (isSelected) 4.dp else 1.dp,
                if (isSelected) neon else borderColor.copy(alpha = 0.5f),
                RoundedCornerShape(16.dp)
            )
            .drawBehind {
                // The diagonal gradient runs from the top-left to the bottom-right corner of the
                // measured size, so it stretches with the card instead of tiling.
                val w = size.width; val h = size.height
                drawRect(
                    brush = Brush.linearGradient(
                        colors = bgColors,
                        start = Offset(0f, 0f),
                        end = Offset(w, h)
                    )
                )
                // A vertical sheen is layered over the base gradient: a light top, a clear middle
                // and a slightly darker bottom.
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color(0x55FFFFFF), Color(0x00FFFFFF), Color(0x22000000)),
                        startY = 0f, endY = h
                    )
                )

                // Drawn last so it dims every layer below; the text and button are content drawn
                // above drawBehind, so they are not dimmed.
                if (!isSelected) drawRect(Color(0x66000000)) // тёмный оверлей неактивных, поверх слоёв
            }
            .clickable(onClick = onClick)
            // Отступы основного содержимого
            .padding(horizontal = contentInsetH, vertical = if (landscape) 1f * uiScale.dp else 2f * uiScale.dp)
    )
    {
        // Столбец: бейдж+название+кнопка / цена+отметка выбора
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Строка 1: бейдж + название + кнопка оплаты.
            Row(
                modifier = Modifier.fillMaxWidth().wrapContentHeight(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Badge, title and the second-row text scale with scale, while spacers and the
                // button keep fixed sizes.
                Text(badge, fontSize = (18f * scale).sp)
                Spacer(Modifier.width(8.dp))
                // Given weight(1f), the title takes whatever width is left, and the pay button
                // keeps its natural width on the right.
                TariffEngravedText(
                    text = tariff.name,
                    fontSize = (16f * scale).sp,
                    engrave = engraveColor,
                    light = lightColor,
                    bold = true,
                    maxHeightDp = null,
                    modifier = Modifier.weight(1f, fill = true)   // единственный flex-ребёнок
                )
                Spacer(Modifier.width(6.dp))
                // In landscape the button height is capped so it fits inside the card's 66 *
                // uiScale dp height limit.
                ThemedButton(
                    "Перейти к оплате",
                    onPayClick,
                    Modifier.padding(end = 4.dp)
                        .then(if (landscape) Modifier.heightIn(max = (40f * uiScale).dp) else Modifier),
                    fontSizeSp = 11
                )
            }

            // Строка 2: цена | дни | устройства + отметка выбора.
            Row(
                modifier = Modifier.fillMaxWidth().wrapContentHeight(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // In landscape the size follows uiScale, not scale, so a 1.5 uiScale gives 21sp;
                // in portrait a 1.5 scale gives 30sp.
                TariffEngravedText(
                    text = "${tariff.price} ₽ | $days ${pluralDays(days)} | $devices ${pluralDevices(devices)}",
                    fontSize = (if (landscape) 14f * uiScale else 20f * scale).sp,
                    engrave = engraveColor,
                    light = lightColor,
                    bold = false,
                    maxHeightDp = null,
                    modifier = Modifier.weight(1f, fill = true)   // единственный flex-ребёнок, отметка всегда видна справа
                )
                // Because the text before it has weight(1f), the mark is measured first and always
                // keeps its space.
                if (isSelected && !landscape) {
                    // В landscape отметка "✓ Выбрано" не показывается.
                    Text(
                        "✓ Выбрано",
                        color = neon,
                        fontSize = (13f * scale).sp,
                        fontWeight = FontWeight.Bold,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            }
        }

    }
}
