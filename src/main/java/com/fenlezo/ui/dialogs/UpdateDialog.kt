/*
 * Shows a modal saying a downloaded version is ready to install, with buttons to install it or
 * download it again. It holds no state: the caller passes the version name and three callbacks,
 * and decides when to show or remove the dialog. Both the title's close control and GlassDialog
 * receive onDismiss, so closing either way runs the same callback.
 */
package com.fenlezo.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenlezo.ui.components.GlassDialog
import com.fenlezo.ui.components.ThemedButton
import com.fenlezo.ui.components.ThemedTitleWithClose
import com.fenlezo.ui.theme.ThemeFontColor

/**
 * onRedownload defaults to a no-op, so the "download again" button still appears but does nothing
 * if the caller omits it.
 */
@Composable
fun UpdateDialog(
    versionName: String,
    onInstall: () -> Unit,
    onRedownload: () -> Unit = {},
    onDismiss: () -> Unit
) {
    // Used only for the shadow copy of the message.
    val black = Color(0xFF000000)



    GlassDialog(
        onDismiss = onDismiss,
        content = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {

                ThemedTitleWithClose(
                    text = "Обновление готово!",
                    onClose = onDismiss,
                    fontSize = 18.sp,
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(Modifier.height(12.dp))

                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // Two offset copies (dark and light) behind the main text give it an outline
                    Box(contentAlignment = Alignment.CenterStart) {
                        // Copies inside a Box are drawn in declaration order, so this dark copy,
                        // shifted 1dp right and down, is painted first and sits underneath.
                        Text(
                            text = "Версия $versionName уже скачана.\nНажмите «Установить», чтобы обновить приложение.",
                            color = black,
                            modifier = Modifier.offset(x = 1.dp, y = 1.dp),
                            fontSize = 14.sp,
                            maxLines = 3
                        )

                        // The light copy is shifted 1dp left and up; with the dark copy that gives
                        // a 2dp spread around the themed text. Its text, fontSize and maxLines
                        // must match the other two copies, or the outline stops lining up.
                        Text(
                            text = "Версия $versionName уже скачана.\nНажмите «Установить», чтобы обновить приложение.",
                            color = Color(0xFFFFFFFF),
                            modifier = Modifier.offset(x = (-1).dp, y = (-1).dp),
                            fontSize = 14.sp,
                            maxLines = 3
                        )
                        // Drawn last with no offset, so the themed text sits on top. The message
                        // already has two lines from the explicit line break, so maxLines = 3
                        // leaves room for one wrapped line; anything beyond that is cut off.
                        Text(
                            text = "Версия $versionName уже скачана.\nНажмите «Установить», чтобы обновить приложение.",
                            color = ThemeFontColor.color,
                            fontSize = 14.sp,
                            maxLines = 3
                        )
                    }

                }

                Spacer(Modifier.height(20.dp))


                // The install action comes first, and onInstall is passed through unchanged.
                ThemedButton(
                    text = "⬇️ Установить",
                    onClick = onInstall
                )

                Spacer(Modifier.height(10.dp))

                ThemedButton(
                    text = "Скачать заново",
                    onClick = onRedownload
                )
            }
        }
    )
}
