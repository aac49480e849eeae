/*
 * Shows a screen where the user picks an app background image and then chooses how it is scaled.
 * On TV the image comes from the in-app TvImagePickerScreen; elsewhere it comes from the system
 * content picker. Both paths save the image through AppBackground, call AppBackgroundState.bump()
 * and open BgScaleDialog. scaleMode is local state that mirrors the stored scale: it is reloaded
 * before the dialog opens, and each preview or confirm writes it back and calls bump() again.
 */
package com.fenlezo.ui.screens

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlezo.ui.components.AppBackground
import com.fenlezo.ui.components.AppBackgroundImage
import com.fenlezo.ui.components.AppBackgroundState
import com.fenlezo.ui.components.EngravedText
import com.fenlezo.ui.components.ThemedButton
import com.fenlezo.ui.components.ThemedTitleWithClose
import com.fenlezo.ui.components.TvCursor
import com.fenlezo.ui.dialogs.BgScaleDialog
import com.fenlezo.ui.theme.rememberUiScale

/**
 * Экран «Настройки фона»: выбор картинки с устройства + выбор режима отображения.
 */
@Composable
fun BackgroundSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current

    // Starts from the stored scale so that BgScaleDialog, which receives it as currentMode, opens
    // on the mode already in effect.
    var scaleMode by remember { mutableStateOf(AppBackground.loadScale(context)) }
    var showScaleDialog by remember { mutableStateOf(false) }
    // Checked once and remembered; it decides which picker the first button opens.
    val isTv = remember { TvCursor.isTv(context) }
    var showTvPicker by remember { mutableStateOf(false) }

    // The callback gets a null uri when the user cancels the picker. In that case, or when save
    // returns false, nothing changes and no dialog opens.
    val bgPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null && AppBackground.save(context, uri)) {
            // Reloaded from storage after the save, so the dialog starts from whatever mode
            // storage holds once the new image is in place.
            scaleMode = AppBackground.loadScale(context)
            AppBackgroundState.bump()
            showScaleDialog = true
        }
    }

    val uiScale = rememberUiScale()
    // Routes the system back action to the same onBack that the title's close control uses.
    BackHandler(onBack = onBack)

    // The image is drawn first and the column on top of it. The TV picker and the dialog are
    // composed after this Box, so they appear over the whole screen.
    Box(modifier = Modifier.fillMaxSize()) {
        AppBackgroundImage(modifier = Modifier.fillMaxSize())
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = (16f * uiScale).dp, vertical = (12f * uiScale).dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val baseFont = 18.sp
            ThemedTitleWithClose(
                text = "Фон приложения",
                onClose = onBack,
                fontSize = baseFont,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
            )
            Spacer(Modifier.height(10.dp))

            EngravedText(
                text = "Выберите картинку с устройства и режим её отображения.",
                fontSize = 12.sp
            )
            Spacer(Modifier.height(16.dp))

            // The weighted spacer takes all free height, which pushes the two buttons toward the
            // bottom of the column.
            Spacer(Modifier.weight(1f))  // Растягивающий элемент

            ThemedButton(
                text = "Сменить фон",
                onClick = {
                    if (isTv) {
                        showTvPicker = true
                    } else {
                        bgPickerLauncher.launch("image/*")
                    }
                }
            )
            Spacer(Modifier.height(5.dp))  // Отступ между кнопками
            // Reloads scaleMode before reopening the dialog, so its starting mode matches storage
            // rather than a stale local value.
            ThemedButton(
                text = "Настроить фон",
                onClick = {
                    scaleMode = AppBackground.loadScale(context)  // Обновляем scaleMode
                    showScaleDialog = true
                }
            )

            // Bottom gap grows with uiScale; for example, a uiScale of 1.5 gives 91.5 dp.
            Spacer(Modifier.height((61f * uiScale).dp))
        }
    }

    // The picker closes only after a successful save or through onClose. A failed save leaves it
    // open.
    if (showTvPicker) {
        TvImagePickerScreen(
            onPicked = { uri ->
                if (AppBackground.save(context, uri)) {
                    scaleMode = AppBackground.loadScale(context)
                    AppBackgroundState.bump()
                    showTvPicker = false
                    showScaleDialog = true
                }
            },
            onClose = { showTvPicker = false }
        )
    }

    // onPreview writes each mode to storage as it is chosen, so dismissing keeps the last
    // previewed mode. onOriginal clears the stored background entirely.
    if (showScaleDialog) {
        BgScaleDialog(
            currentMode = scaleMode,
            onPreview = { mode ->
                scaleMode = mode
                AppBackground.saveScale(context, mode)
                AppBackgroundState.bump()
            },
            onConfirm = { mode ->
                // Сохраняем выбранный режим
                AppBackground.saveScale(context, mode)
                AppBackgroundState.bump()
                showScaleDialog = false
            },
            onOriginal = {
                AppBackground.clear(context)
                AppBackgroundState.bump()
                showScaleDialog = false
            },
            onDismiss = { showScaleDialog = false }
        )
    }
}
