/*
 * Shows a dialog for choosing how the background image is fitted to the screen. Clicking a mode
 * only calls onPreview; the dialog keeps no selection of its own, so the checkmark and the
 * confirmed value follow whatever currentMode the caller passes back. "Подтвердить" reports the
 * latest mode through rememberUpdatedState, and the dialog's own dismissal and the title's close
 * button both go to onDismiss.
 */
package com.fenlezo.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenlezo.ui.components.AppBackground
import com.fenlezo.ui.components.GlassDialog
import com.fenlezo.ui.components.ThemedButton
import com.fenlezo.ui.components.ThemedTitleWithClose
import com.fenlezo.ui.theme.ThemeFontColor

/**
 * Диалог выбора формата фоновой картинки. Клик по режиму вызывает
 * предпросмотр этого режима. "Оригинальный фон" вызывает onOriginal,
 * крестик на заголовке — onDismiss. "Подтвердить" передаёт текущий режим.
 */
@Composable
fun BgScaleDialog(
    currentMode: AppBackground.ScaleMode,
    onPreview: (AppBackground.ScaleMode) -> Unit,
    onConfirm: (AppBackground.ScaleMode) -> Unit,
    onOriginal: () -> Unit,
    onDismiss: () -> Unit
) {
    /** Актуальный режим для "Подтвердить", даже если лямбда запомнена раньше. */
    val latestMode by rememberUpdatedState(currentMode)

    // The same onDismiss is given to the dialog container and to the title close button, so both
    // exits end up in one caller handler.
    GlassDialog(onDismiss = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally) {

            ThemedTitleWithClose(
                text = "Формат фона",
                onClose = onDismiss,
                fontSize = 18.sp,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(6.dp))
            Text("Выберите, как подогнать картинку под экран:",
                color = ThemeFontColor.color, fontSize = 12.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(14.dp))

            // Buttons follow the enum's declaration order. The selected one is found by comparing
            // with currentMode, so the "✓" moves only after the caller updates that parameter, for
            // example after handling onPreview(B).
            AppBackground.ScaleMode.values().forEach { mode ->
                val sel = mode == currentMode
                ThemedButton(
                    text = (if (sel) "✓  " else "") + mode.label,
                    onClick = { onPreview(mode) },
                    fontSize = 13
                )
                Spacer(Modifier.height(8.dp))
            }

            Spacer(Modifier.height(4.dp))
            // This button calls onOriginal with no mode and does not call onDismiss here. Closing
            // the dialog is left to the caller.
            ThemedButton("Оригинальный фон", { onOriginal() }, fontSize = 13)
            Spacer(Modifier.height(8.dp))

            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top) {
                // latestMode is read when the button is clicked. If currentMode changed from A to
                // B after this lambda was created, B is still the mode passed.
                ThemedButton("Подтвердить", { onConfirm(latestMode) }, fontSize = 13)
            }
        }
    }
}
