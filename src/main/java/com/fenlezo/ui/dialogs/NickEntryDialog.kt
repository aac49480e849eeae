/*
 * Compose dialog that asks for a nickname, checks it only when the pay button is pressed, and
 * either shows an error under the field or passes the trimmed nick to onConfirm. Two saveable
 * strings drive it: the typed text and an error message. Typing clears the error, and an empty
 * error hides the error row. Both the dialog's own dismissal and the title's close button route to
 * onDismiss.
 */
package com.fenlezo.ui.dialogs

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlezo.ui.components.GlassDialog
import com.fenlezo.ui.components.ThemedButton
import com.fenlezo.ui.components.ThemedTitleWithClose
import com.fenlezo.ui.theme.ThemeFontColor
import com.fenlezo.ui.theme.danger

@Composable
fun NickEntryDialog(
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // rememberSaveable keeps the typed text across configuration changes such as rotation.
    val nick = rememberSaveable { mutableStateOf("") }
    // An empty string means no error; the check before the error row treats any non-empty value as
    // a message to show.
    val nickError = rememberSaveable { mutableStateOf("") }

    GlassDialog(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ThemedTitleWithClose("Введите ник", onClose = onDismiss, fontSize = 16.sp, modifier = Modifier.fillMaxWidth())
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                "Придумайте себе ник — он будет вашим именем ключа 🎉\n" +
                        "Подойдут английские буквы, цифры и _ (нижнее подчёркивание).\n" +
                        "Хотите с пробелом? Просто замените его на _ — и всё получится 🙂",
                color = ThemeFontColor.color.copy(alpha = 0.85f),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 17.sp
            )
            Spacer(modifier = Modifier.height(16.dp))
            // Clip and border share one shape so the fill and the outline follow the same corners.
            val nickInputShape = RoundedCornerShape(12.dp)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(nickInputShape)
                    .drawBehind {
                        // Sizes here are in pixels, so the 3f strips below look thinner on denser
                        // screens.
                        val w = size.width; val h = size.height
                        // Black fades from more to less opaque top to bottom, giving the field a
                        // recessed look.
                        drawRect(brush = Brush.verticalGradient(
                            colors = listOf(Color(0xCC000000), Color(0x99000000), Color(0x66000000)),
                            startY = 0f, endY = h
                        ))
                        // Both strips are drawn after the gradient so they sit on top of it, dark
                        // along the top edge and light along the bottom.
                        drawRect(color = Color(0x99000000), topLeft = Offset(0f, 0f), size = Size(w, 3f))
                        drawRect(color = Color(0xAAFFFFFF), topLeft = Offset(0f, h - 3f), size = Size(w, 3f))
                    }
                    .border(1.dp, Color(0x55000000), nickInputShape)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Each edit also wipes the error, so a stale message vanishes as soon as the user
                // starts correcting the nick.
                BasicTextField(
                    value = nick.value,
                    onValueChange = { nick.value = it; nickError.value = "" },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Color.White.copy(alpha = 0.92f), fontSize = 16.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(Color.Yellow),
                    decorationBox = { inner ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                        ) {
                            inner()
                        }
                    }
                )
            }
            // Its spacer sits inside the condition, so there is no gap when no error is shown.
            if (nickError.value.isNotEmpty()) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(nickError.value, color = danger, fontSize = 12.sp, textAlign = TextAlign.Center)
            }
            Spacer(modifier = Modifier.height(20.dp))
            // The regex requires 3 to 30 ASCII letters, digits or underscores after trimming. For
            // example, "  my_nick " becomes "my_nick" (7 chars) and passes, while "my nick" fails
            // because the inner space survives the trim.
            ThemedButton(
                text = "Оплатить",
                onClick = {
                    val nickTrimmed = nick.value.trim()
                    if (!nickTrimmed.matches(Regex("^[a-zA-Z0-9_]{3,30}$"))) {
                        nickError.value = "Только английские буквы, цифры и _ (без пробелов)"
                    } else {
                        // The caller gets the trimmed value and decides whether to close the
                        // dialog, since this branch does not call onDismiss.
                        onConfirm(nickTrimmed)
                    }
                },
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )
        }
    }
}
