/*
 * Shows a dialog that lists log lines and offers buttons to copy the logs to the clipboard, run
 * diagnostics and copy their output, or clear the stored log. LogsDialog reads a routing flag from
 * shared preferences to pick the banner, and chooses a landscape or portrait arrangement from the
 * screen size. It passes the lines and one remembered list state to LogsRecess, which draws the
 * shaded box and the scrolling list. The local helpers capture the context and callbacks, so the
 * buttons in both layouts behave the same.
 */
package com.fenlezo.ui.dialogs

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlezo.R
import com.fenlezo.ui.components.GlassDialog
import com.fenlezo.ui.components.ThemedButton
import com.fenlezo.ui.components.ThemedTitleWithClose
import com.fenlezo.ui.theme.ThemeFontColor
import com.fenlezo.ui.theme.danger
import com.fenlezo.util.AppLogCollector
import com.fenlezo.util.Diagnostics

/**
 * Диалог просмотра логов.
 *
 * Layout для landscape:
 * - Диалог занимает 92% ширины и 88% высоты экрана
 * - Контент в Row: логи (weight=1) слева, кнопки (170dp) справа
 * - Заголовок ЛОГИ компактный
 *
 * Layout для portrait:
 * - Column: кнопки сверху, логи снизу
 */
@Composable
fun LogsDialog(logs: List<String>, onDismiss: () -> Unit, onClear: () -> Unit) {
    val context     = LocalContext.current
    val cfg         = LocalConfiguration.current
    // Only a screen strictly wider than it is tall counts as landscape, so a square 600x600 dp
    // screen gets the portrait layout.
    val isLandscape = cfg.screenWidthDp > cfg.screenHeightDp
    // One list state is created here and handed to whichever LogsRecess is composed, so the scroll
    // position survives recomposition.
    val listState   = rememberLazyListState()
    // Preferences are read again on every recomposition of this dialog.
    val sp          = context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
    // A missing key defaults to true, so with nothing saved the banner shows the RU-direct mode.
    val isCreatorRouting = sp.getBoolean("creator_routing", true)

    val recessShape = RoundedCornerShape(10.dp)

    fun copyLogs() {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The collector's stored text is preferred over the passed-in lines.
        val text = AppLogCollector.readAll(context)
        // Only when the collector returns an empty string are the shown lines joined with
        // newlines, e.g. ["a", "b"] becomes "a\nb".
        cm.setPrimaryClip(ClipData.newPlainText("logs", text.ifEmpty { logs.joinToString("\n") }))
    }

    fun runDiagnostics() {
        try {
            // The run must finish before the collector is read, so the clipboard receives whatever
            // diagnostics added. If it throws, the catch below only logs the error and the
            // clipboard is left unchanged.
            Diagnostics.run(context)
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Unlike copyLogs there is no fallback to the shown lines, so an empty collector
            // produces an empty clip.
            cm.setPrimaryClip(ClipData.newPlainText("diag", AppLogCollector.readAll(context)))
        } catch (e: Exception) { Log.e("LogsDialog", "diag error", e) }
    }

    fun clearLogs() {
        // The stored log is wiped before onClear runs. The list on screen comes only from the logs
        // parameter, so it changes only when the caller passes a new list.
        AppLogCollector.clear(context)
        onClear()
    }

    GlassDialog(onDismiss, isLandscape = isLandscape) {
        // Landscape: почти fullscreen; Portrait: 85% высоты
        val outerModifier = if (isLandscape) {
            // Padding comes after the fractional sizes, so it takes space from inside that area
            // rather than adding to it.
            Modifier.fillMaxWidth(0.92f).fillMaxHeight(0.88f).padding(10.dp)
        } else {
            Modifier.fillMaxWidth().fillMaxHeight(0.85f).padding(20.dp)
        }

        Column(outerModifier) {
            // Заголовок компактный
            ThemedTitleWithClose("ЛОГИ", onDismiss, fontSize = 16.sp, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(if (isLandscape) 4.dp else 8.dp))

            // Banner режима
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0x22FFFFFF))
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Image(
                    painter = painterResource(if (isCreatorRouting) R.drawable.ic_ru_flag else R.drawable.ic_guyfawkes),
                    contentDescription = if (isCreatorRouting) "RU routing" else "Full VPN",
                    modifier = Modifier.size(36.dp), contentScale = ContentScale.Fit
                )
                Column {
                    Text(
                        if (isCreatorRouting) "🇷🇺 RU-трафик — напрямую" else "🌍 Весь трафик — через VPN",
                        color = ThemeFontColor.color, fontSize = 13.sp, fontWeight = FontWeight.Medium
                    )
                    Text(
                        if (isCreatorRouting) "Российские сайты идут мимо VPN" else "Все соединения защищены",
                        color = ThemeFontColor.color.copy(alpha = 0.8f), fontSize = 10.sp
                    )
                }
            }
            Spacer(Modifier.height(if (isLandscape) 6.dp else 10.dp))

            // In both branches the logs area uses weight(1f), so it takes whatever height remains
            // after the title, banner, spacers and buttons.
            if (isLandscape) {
                // Landscape: логи слева + кнопки справа в Row
                Row(Modifier.fillMaxWidth().weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {

                    // Логи — занимают всё доступное место
                    LogsRecess(logs, listState, modifier = Modifier.weight(1f).fillMaxHeight(),
                        corner = recessShape)

                    // Кнопки — фиксированная ширина справа
                    Column(Modifier.width(170.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Landscape buttons fill the fixed column width; the portrait ones below
                        // keep their natural width.
                        ThemedButton("Копировать", onClick = { copyLogs() }, modifier = Modifier.fillMaxWidth())
                        ThemedButton("🩺 Диагностика", onClick = { runDiagnostics() }, modifier = Modifier.fillMaxWidth())
                        ThemedButton("Очистить", onClick = { clearLogs() }, modifier = Modifier.fillMaxWidth(),
                            textColor = danger)
                    }
                }
            } else {
                // Portrait: кнопки сверху, логи снизу
                Row(Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically) {
                    ThemedButton("Копировать", onClick = { copyLogs() })
                    ThemedButton("Очистить", onClick = { clearLogs() }, textColor = danger)
                }
                Spacer(Modifier.height(8.dp))
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // In portrait the diagnostics button sits alone on a centred row beneath the
                    // other two.
                    ThemedButton("🩺 Диагностика", onClick = { runDiagnostics() })
                }
                Spacer(Modifier.height(12.dp))
                LogsRecess(logs, listState, modifier = Modifier.fillMaxWidth().weight(1f),
                    corner = recessShape)
            }
        }
    }
}

/**
 * Draws an inset panel holding the log list. The clip comes before drawBehind so the painted
 * layers follow the rounded corners. The padding comes after the border so the text sits inside
 * the outline.
 */
@Composable
private fun LogsRecess(
    logs: List<String>,
    listState: LazyListState,
    modifier: Modifier = Modifier,
    corner: RoundedCornerShape,
) {
    Box(
        modifier
            .clip(corner)
            .drawBehind {
                // A translucent black gradient fades from darker at the top to lighter at the
                // bottom, over the full height h.
                val w = size.width; val h = size.height
                drawRect(brush = Brush.verticalGradient(
                    listOf(Color(0xCC000000), Color(0x99000000), Color(0x66000000)),
                    startY = 0f, endY = h
                ))
                // These strips are 3 pixels, not dp, so their visible thickness shrinks as screen
                // density rises.
                drawRect(color = Color(0x99000000), topLeft = Offset(0f, 0f), size = Size(w, 3f))
                // A dark top edge and a light bottom edge together give the panel a sunken look.
                drawRect(color = Color(0xAAFFFFFF), topLeft = Offset(0f, h - 3f), size = Size(w, 3f))
            }
            .border(1.dp, Color(0x55000000), corner)
            .padding(8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        LazyColumn(Modifier.fillMaxSize(), state = listState) {
            // Each string becomes one full-width 10 sp Text, so a long line wraps rather than
            // scrolling sideways. Items are keyed by position only.
            items(logs) { line ->
                Text(line, color = ThemeFontColor.color, fontSize = 10.sp,
                    modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
