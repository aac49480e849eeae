/*
 * Shows a modal notice that the trial key was already used and offers a purchase. GlassDialog
 * hosts a centered column holding a title with a close control, a fixed body text and a full-width
 * buy button. Both the dialog's own dismissal and the close control call onDismiss, so the caller
 * decides how the dialog is hidden.
 */
package com.fenlezo.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenlezo.ui.components.GlassDialog
import com.fenlezo.ui.components.ThemedButton
import com.fenlezo.ui.components.ThemedTitleWithClose
import com.fenlezo.ui.theme.ThemeFontColor

@Composable
fun TrialUsedDialog(
    message: String,
    onBuy: () -> Unit,
    onDismiss: () -> Unit
){
    // The newlines split the body into three lines, and the Text below centers each one.
    val bodyText = "\uD83C\uDF81 Пробный период закончился!\nПохоже вы уже брали пробный ключ!\nЕсли хотите продолжить пользоваться нашим сервисом, купите ключ."

    GlassDialog(
        onDismiss = onDismiss
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top

        ) {
            // Passing onDismiss here makes the close control behave the same as dismissing the
            // dialog.
            ThemedTitleWithClose(
               "Пробный ключ уже использован!",
                onClose = onDismiss,
                fontSize = 16.sp,
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(Modifier.height(14.dp))

            // Фиксированный текст; параметр message не отображается
            Text(
                text = bodyText,
                color = ThemeFontColor.color,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(20.dp))

            // Only onBuy runs here, so the dialog stays shown unless the caller also hides it.
            ThemedButton(
                text = "Купить ключ",
                onClick = onBuy,
                modifier = Modifier.fillMaxWidth()
            )
        }

    }
}
