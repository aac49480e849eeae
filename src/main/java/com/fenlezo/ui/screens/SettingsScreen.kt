/*
 * Shows the settings screen: a title bar with close, buttons for themes, app routing and update
 * checks, and the installed version in the bottom corner. The update button drives a single
 * nullable updateState that both the button's coroutine and the progress dialog read and write.
 * While it is non-null, UpdateProgressDialog is shown. Dismissing the dialog clears it. Every
 * write from the download callback uses copy on the current value, so progress only lands while a
 * dialog is open.
 */
package com.fenlezo.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlezo.ui.components.AppBackgroundImage
import com.fenlezo.ui.components.ThemedButton
import com.fenlezo.ui.components.ThemedTitleWithClose
import com.fenlezo.ui.dialogs.UpdateProgressDialog
import com.fenlezo.ui.dialogs.UpdateState
import com.fenlezo.ui.theme.rememberUiScale
import com.fenlezo.util.UpdateChecker
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenRoutingApps: () -> Unit,
    onOpenThemes: () -> Unit = {},
    onCheckUpdates: () -> Unit = {}
) {
    val uiScale = rememberUiScale()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Null means no dialog. Each update check builds a fresh state from the current version, and
    // later steps only copy it.
    var updateState by remember { mutableStateOf<com.fenlezo.ui.dialogs.UpdateState?>(null) }

    // Версия приложения
    val versionName = remember {
        // getPackageInfo throws if the package is not found. Both that error and a null
        // versionName fall back to "?". remember has no keys, so the lookup runs once while this
        // call stays in composition.
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            pInfo.versionName ?: "?"
        } catch (e: Exception) {
            "?"
        }
    }

    // System back does the same thing as the title bar's close button.
    BackHandler(onBack = onBack)

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Фон
        AppBackgroundImage(modifier = Modifier.fillMaxSize())

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = (16f * uiScale).dp, vertical = (12f * uiScale).dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // Заголовок и кнопка закрытия
            ThemedTitleWithClose(
                "Настройки",
                onBack,
                20f.sp,
                Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
            )

            Spacer(Modifier.height(10.dp))




            // The weight takes all spare height, so the title stays at the top and the buttons and
            // version sit near the bottom.
            Spacer(Modifier.weight(1f))

            // Кнопка "Темы"
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                ThemedButton("Темы", { onOpenThemes() })
            }

            Spacer(Modifier.height(5.dp))

            // Кнопка "Маршрутизация приложений"
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                ThemedButton("Маршрутизация приложений", { onOpenRoutingApps() })
            }

            Spacer(Modifier.height(5.dp))


            // Кнопка "Проверить обновление"
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                ThemedButton(
                    "Проверить обновление",
                    {
                        val current = versionName
                        // When a download is already running, no second check starts. The user
                        // only gets a dialog for the download in progress.
                        val downloading = UpdateChecker.isDownloading()
                        
                        if (downloading) {
                            // Загрузка уже идет - показываем существующий прогресс
                            if (updateState == null) {
                                // An existing state is kept untouched so the running download's
                                // progress is not reset. A new one is made only if the dialog had
                                // been dismissed.
                                updateState = UpdateState(current, message = "Загрузка...")
                            }
                        } else {
                            // This replaces any earlier result, such as a finished "up to date"
                            // message, before the new check begins.
                            updateState = UpdateState(current, message = "Проверка...")
                            scope.launch {
                                // The callback turns byte counts into a 0..1 fraction. For
                                // example, 512 of 2048 bytes gives 0.25. A total of zero or less
                                // gives 0f instead of dividing. The message is set to null so the
                                // byte counts show instead of text.
                                val result = com.fenlezo.util.UpdateChecker.checkAndDownloadWithProgress(context) { downloaded, total, speed ->
                                    updateState = updateState?.copy(
                                        downloading = true,
                                        progress = if (total > 0) downloaded.toFloat() / total else 0f,
                                        downloadedBytes = downloaded,
                                        totalBytes = total,
                                        speedBps = speed,
                                        message = null
                                    )
                                }
                                if (result != null) {
                                    // Only the second part of the returned pair, the new version,
                                    // is used here.
                                    val (_, version) = result
                                    updateState = updateState?.copy(
                                        newVersion = version,
                                        downloading = false,
                                        progress = 1f,
                                        message = "Загрузка завершена"
                                    )
                                    // The caller is told only after a download completes. A null
                                    // result, meaning nothing newer, does not call it.
                                    onCheckUpdates()
                                } else {
                                    updateState = updateState?.copy(
                                        downloading = false,
                                        message = "У вас последняя версия"
                                    )
                                }
                            }
                        }
                    }
                )
            }

            Spacer(Modifier.height(5.dp))

            // Отображение версии приложения
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                VersionOutlinedText("версия $versionName")
            }

            // The gap scales with uiScale like the outer padding, so the bottom margin grows on
            // larger UI scales.
            Spacer(Modifier.height(61f.dp * uiScale))
        }
    }

    // Диалог прогресса загрузки
    val st = updateState
    if (st != null) {
        // The dialog is placed after the Box so it draws above the whole screen.
        UpdateProgressDialog(
            state = st,
            onDismiss = { updateState = null }
        )
    }
}

/**
 * The text is drawn three times in one Box to fake an outline: a black copy shifted 1dp
 * down-right, a white copy shifted 1dp up-left, and the dark main text last so it sits on top.
 * softWrap false and maxLines 1 keep all three copies on one line, so they stay aligned.
 */
@Composable
private fun VersionOutlinedText(text: String) {
    Box(contentAlignment = Alignment.Center) {
        // Outline: black and white offset copies
        Text(
            text = text,
            color = Color.Black,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier.offset(x = 1.dp, y = 1.dp)
        )
        Text(
            text = text,
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier.offset(x = (-1).dp, y = (-1).dp)
        )
        // Main text
        Text(
            text = text,
            color = Color(0xFF2A2F36),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            softWrap = false,
            maxLines = 1
        )
    }
}
