/*
 * Renders an update dialog from an UpdateState snapshot: the installed version, an optional newer
 * version, a progress bar with percent, speed and size while downloading, and an optional message.
 * Every text row goes through ThemedLabel, which reads the shared AppThemeState. Under the GLASS
 * theme a row is outlined text; under any other theme it is an engraved silver plate. Byte counts
 * and speeds use 1024-based units and are formatted with the default locale.
 */
package com.fenlezo.ui.dialogs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.offset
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
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenlezo.ui.components.GlassDialog
import com.fenlezo.ui.components.ThemedTitleWithClose
import com.fenlezo.ui.components.silverColors
import com.fenlezo.ui.components.silverEngrave
import com.fenlezo.ui.components.SilverLight
import com.fenlezo.ui.theme.AppThemeState
import com.fenlezo.ui.theme.ThemeFontColor
import com.fenlezo.ui.theme.ThemedOutlinedText
import com.fenlezo.ui.theme.UiTheme

/**
 * Stateless: everything shown comes from state. The same onDismiss closes the dialog from outside
 * and from the title's close button.
 */
@Composable
fun UpdateProgressDialog(
    state: UpdateState,
    onDismiss: () -> Unit
) {
    GlassDialog(onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ThemedTitleWithClose("Обновление", onDismiss, 18.sp, Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))

            ThemedLabel("Установленная версия: ${state.currentVersion}")
            Spacer(Modifier.height(8.dp))
            // The new-version row and its spacer are emitted only when newVersion is non-null.
            state.newVersion?.let {
                ThemedLabel("Доступна новая версия: $it")
                Spacer(Modifier.height(12.dp))
            }

            // The whole progress block is skipped unless downloading is true, so a finished or
            // idle state shows only versions and the message.
            if (state.downloading) {
                ThemedLabel("Загрузка...")
                Spacer(Modifier.height(8.dp))
                // Clamping keeps the fillMaxWidth fraction and the percent in range. For example,
                // 1.3 draws a full bar and reads 100%, and -0.2 draws nothing and reads 0%.
                val p = state.progress.coerceIn(0f, 1f)
                // The track is the silver gradient darkened by a translucent black overlay. The
                // clip to a pill shape also rounds the inner fill's ends.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(14.dp)
                        .clip(RoundedCornerShape(50))
                        .drawBehind {
                            val w = size.width; val h = size.height
                            drawRect(brush = Brush.linearGradient(colors = silverColors, start = Offset(0f, 0f), end = Offset(w, h)))
                            drawRect(color = Color(0x66000000))
                        }
                ) {
                    // The fill takes fraction p of the track width. Its green gradient runs
                    // diagonally from its own top-left to its bottom-right, so it stretches with
                    // the fill.
                    Box(
                        Modifier
                            .fillMaxWidth(p)
                            .fillMaxHeight()
                            .drawBehind {
                                val w = size.width; val h = size.height
                                drawRect(
                                    brush = Brush.linearGradient(
                                        colors = listOf(Color(0xFF00FF00), Color(0xFF00C000)),
                                        start = Offset(0f, 0f), end = Offset(w, h)
                                    )
                                )
                            }
                    )
                }

                Spacer(Modifier.height(8.dp))
                // toInt truncates, so 0.996 shows 99% until progress reaches 1.
                val percent = (100 * p).toInt()
                val speedText = formatSpeed(state.speedBps)
                // For example, 5,242,880 of 10,485,760 bytes gives "5.0 МБ / 10.0 МБ".
                val sizeText = "${fmtBytes(state.downloadedBytes)} / ${fmtBytes(state.totalBytes)}"
                ThemedLabel(text = "$percent%  •  $speedText  •  $sizeText")
                Spacer(Modifier.height(8.dp))
            }

            // The message is shown whether or not a download is in progress.
            state.message?.let { ThemedLabel(it) }
        }
    }
}

/**
 * Paints a silver gradient plate with a top highlight and two dark inset outlines. The inner 20dp
 * padding keeps content clear of that border.
 */
@Composable
private fun SilverFrame(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    val corner = RoundedCornerShape(18.dp)
    Box(
        Modifier
            .fillMaxWidth()
            .padding(24.dp)
            .clip(corner)
            .drawBehind {
                val w = size.width; val h = size.height
                drawRect(brush = Brush.linearGradient(colors = silverColors, start = Offset(0f, 0f), end = Offset(w, h)))
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color(0x55FFFFFF), Color(0x00FFFFFF), Color(0x22000000)),
                        startY = 0f, endY = h
                    )
                )
                // Each outline is inset equally on all sides: width minus twice the inset. This
                // gives two concentric 2px strokes at 4px and 6px from the edge.
                listOf(4f, 6f).forEach { inset ->
                    drawRect(
                        color = Color.Black.copy(alpha = 0.55f),
                        topLeft = Offset(inset, inset),
                        size = androidx.compose.ui.geometry.Size(w - inset * 2, h - inset * 2),
                        style = Stroke(width = 2f)
                    )
                }
            }
            .padding(20.dp),
        contentAlignment = Alignment.Center
    ) {
        Box {
            content()
        }
    }
}

@Composable
private fun SilverLabel(text: String) {
    val corner = RoundedCornerShape(8.dp)
    Box(
        Modifier
            .fillMaxWidth()
            .clip(corner)
            .drawBehind {
                val w = size.width; val h = size.height
                drawRect(brush = Brush.linearGradient(colors = silverColors, start = Offset(0f, 0f), end = Offset(w, h)))
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color(0x55FFFFFF), Color(0x00FFFFFF), Color(0x22000000)),
                        startY = 0f, endY = h
                    )
                )
            }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Box {
            // Light copy shifted 1dp down, under the engraved text
            Text(text, Modifier.offset(y = 1.dp), color = SilverLight.copy(alpha = 0.9f), fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            // Drawn after the light copy so the dark engraved text sits on top and the 1dp offset
            // reads as a highlight.
            Text(text, color = silverEngrave, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        }
    }
}

/**
 * Non-positive sizes collapse to "0 Б". Otherwise the largest unit of at least 1 is chosen. For
 * example, 512 gives "512 Б", 1536 gives "2 КБ" (rounded, no decimals) and 1,572,864 gives "1.5
 * МБ".
 */
private fun fmtBytes(b: Long): String {
    if (b <= 0) return "0 Б"
    val kb = b / 1024.0
    val mb = kb / 1024.0
    return when {
        mb >= 1.0 -> "%.1f МБ".format(mb)
        kb >= 1.0 -> "%.0f КБ".format(kb)
        else -> "$b Б"
    }
}

/**
 * Non-positive speeds show a dash. Speeds under 1 MB/s always show whole KB/s, so 300 bytes per
 * second prints "0 КБ/с".
 */
private fun formatSpeed(bps: Long): String {
    if (bps <= 0) return "—"
    val kb = bps / 1024.0
    val mb = kb / 1024.0
    return if (mb >= 1.0) "%.1f МБ/с".format(mb) else "%.0f КБ/с".format(kb)
}

@Composable
private fun ThemedLabel(text: String) {
    // Read so the label recomposes when the theme changes
    AppThemeState.revision
    // Any theme other than GLASS falls through to the silver plate.
    if (AppThemeState.theme == UiTheme.GLASS) {
        ThemedOutlinedText(text, Modifier.fillMaxWidth(), ThemeFontColor.color, 13.sp)
    } else {
        SilverLabel(text)
    }
}
