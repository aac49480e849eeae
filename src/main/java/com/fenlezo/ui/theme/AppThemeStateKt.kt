package com.fenlezo.ui.theme

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * نص بإطار/تظليل محسَّن لكل الثيمات.
 * يطبع النص ثلاث مرات (أسود خلف + أبيض، بإزاحة 1dp، ثم النص الرئيسي فوقهما)
 * لإعطائه حدوداً بيضاء وسوداء في آنٍ واحد — مقروء فوق أي تدرّج.
 */
@Composable
fun ThemedOutlinedText(
    text: String,
    modifier: Modifier = Modifier,
    textColor: Color = ThemeFontColor.color,
    fontSize: TextUnit = 12.sp,
    fontWeight: FontWeight = FontWeight.Medium,
    maxLines: Int = 1
) {
    // Box draws children in order, so later layers sit on top: black at +1dp, white at -1dp, then
    // the main text unshifted, giving a 2dp diagonal spread between the outlines.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // طبقة سوداء للحد الخارجي
        Text(
            text = text,
            modifier = Modifier.offset(x = 1.dp, y = 1.dp),
            color = Color.Black,
            fontSize = fontSize,
            fontWeight = fontWeight,
            textAlign = TextAlign.Center,
            maxLines = maxLines
        )
        // طبقة بيضاء للحد الداخلي
        Text(
            text = text,
            modifier = Modifier.offset(x = (-1).dp, y = (-1).dp),
            color = Color.White,
            fontSize = fontSize,
            fontWeight = fontWeight,
            textAlign = TextAlign.Center,
            maxLines = maxLines
        )
        // الطبقة الرئيسية بلون الثيم
        Text(
            text = text,
            color = textColor,
            fontSize = fontSize,
            fontWeight = fontWeight,
            textAlign = TextAlign.Center,
            maxLines = maxLines
        )
    }
}
