/*
 * Composables for showing network speed: compact two-line upload and download labels, a 270° arc
 * gauge, and a three-column test result row. All text goes through OutlinedSpeedText, which stacks
 * offset black and white copies under the main text so it stays legible on any background. The
 * labels take raw bytes per second and format them with the local formatSpeed. The gauge and
 * result row take float values and leave formatting to SpeedTesterFormat. Text color comes from
 * ThemeFontColor in every case.
 */
package com.fenlezo.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenlezo.ui.theme.AppThemeState
import com.fenlezo.ui.theme.ThemeFontColor

/**
 * 网速标识：上下两行排列
 * 上行 速度值，下行 ▲/▼ + 单位；上传左对齐，下载右对齐
 */
@Composable
fun UploadSpeedLabel(speed: Int, modifier: Modifier = Modifier, textScale: Float = 1f) {
    // The "▲" label is what SpeedRow compares against to left-align the column.
    SpeedRow("▲", speed, modifier, textScale)
}

@Composable
fun DownloadSpeedLabel(speed: Int, modifier: Modifier = Modifier, textScale: Float = 1f) {
    // Any label other than "▲", including this "▼", makes SpeedRow right-align its column.
    SpeedRow("▼", speed, modifier, textScale)
}

@Composable
private fun SpeedRow(label: String, speed: Int, modifier: Modifier = Modifier, textScale: Float = 1f) {
    @Suppress("UNUSED_VARIABLE") val rev = AppThemeState.revision
    val color = ThemeFontColor.color
    // 拆分为数值与单位，例如 1234567 -> "1.2" + "MB/s"，12321 -> "12.3" + "KB/s"
    val display = formatSpeed(speed)
    // Width is kept between 48 and 72 dp times textScale, and the fixed 56 dp width is added only
    // when the caller passed the bare Modifier. A chained modifier such as Modifier.padding is not
    // equal to Modifier, so in that case width follows the content within the bounds. With
    // textScale 1.5 the bounds are 72–108 dp and the default width is 84 dp.
    Column(
        modifier = modifier.widthIn(min = (48 * textScale).dp, max = (72 * textScale).dp)
            .then(if (modifier == Modifier) Modifier.width((56 * textScale).dp) else Modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (label == "▲") Alignment.Start else Alignment.End
    ) {
        // 上行：速度值（粗体+描边）
        OutlinedSpeedText(text = display.value, fontSize = (17 * textScale).sp, color = color, bold = true)
        // 下行：方向箭头 + 单位
        Row(verticalAlignment = Alignment.Bottom) {
            OutlinedSpeedText(text = label, fontSize = (11 * textScale).sp, color = color, bold = true)
            Spacer(modifier = Modifier.width((2 * textScale).dp))
            // The unit uses the theme color at 90% alpha, one step quieter than the arrow beside
            // it.
            OutlinedSpeedText(text = display.unit, fontSize = (10 * textScale).sp, color = color.copy(alpha = 0.9f), bold = false)
        }
    }
}

/**
 * 描边文字：外层黑色描边 + 内层白色描边 + 主字
 * 每层在八个方向偏移绘制
 */
@Composable
private fun OutlinedSpeedText(
    text: String,
    fontSize: androidx.compose.ui.unit.TextUnit,
    color: androidx.compose.ui.graphics.Color,
    bold: Boolean
) {
    val weight = if (bold) FontWeight.Bold else FontWeight.Normal
    // Each layer is centered in the same Box, and later children draw on top. The 2.4 dp black
    // ring therefore lies under the 1.2 dp white ring. Diagonal copies move 2.4 dp on both axes,
    // so they sit about 3.4 dp from center. Single-line, non-wrapping text keeps every copy the
    // same shape, so the offsets line up.
    Box(contentAlignment = Alignment.Center) {
        // 黑色描边层（八方向共8层）
        listOf(Pair(-1f, 0f), Pair(1f, 0f), Pair(0f, -1f), Pair(0f, 1f),
               Pair(-1f, -1f), Pair(1f, -1f), Pair(-1f, 1f), Pair(1f, 1f)).forEach { (x, y) ->
            Text(text = text, fontSize = fontSize, fontWeight = weight,
                color = androidx.compose.ui.graphics.Color(0xFF000000),
                modifier = androidx.compose.ui.Modifier.offset(x = (x*2.4f).dp, y = (y*2.4f).dp),
                softWrap = false, maxLines = 1)
        }
        // 白色描边层
        listOf(Pair(-1f, 0f), Pair(1f, 0f), Pair(0f, -1f), Pair(0f, 1f),
               Pair(-1f, -1f), Pair(1f, -1f), Pair(-1f, 1f), Pair(1f, 1f)).forEach { (x, y) ->
            Text(text = text, fontSize = fontSize, fontWeight = weight,
                color = androidx.compose.ui.graphics.Color(0xFFFFFFFF),
                modifier = androidx.compose.ui.Modifier.offset(x = (x*1.2f).dp, y = (y*1.2f).dp),
                softWrap = false, maxLines = 1)
        }
        // The main text is the last child, so it draws over both halo layers.
        Text(text = text, fontSize = fontSize, fontWeight = weight, color = color,
            softWrap = false, maxLines = 1)
    }
}

/**
 * 返回 SpeedValue(数值, 单位) 例如 "12.3" + "MB/s"，"512" + "B/s"
 */
private fun formatSpeed(bytesPerSec: Int): SpeedValue {
    // Thresholds are decimal (1000, not 1024), and "%.1f" rounds. For example, 999_999 takes the
    // KB branch and gives 999.999, which shows as "1000.0" KB/s. The format uses the default
    // locale, so some locales show a comma as the decimal separator.
    if (bytesPerSec >= 1_000_000) return SpeedValue("%.1f".format(bytesPerSec / 1_000_000.0), "MB/s")
    if (bytesPerSec >= 1_000) return SpeedValue("%.1f".format(bytesPerSec / 1_000.0), "KB/s")
    // Zero and negative inputs both fall through to "0" B/s.
    if (bytesPerSec > 0) return SpeedValue(bytesPerSec.toString(), "B/s")
    return SpeedValue("0", "B/s")
}

internal data class SpeedValue(val value: String, val unit: String)

/**
 * 测速表：270° 弧形刻度，中间为数值，下方为单位与当前阶段
 */
@Composable
fun SpeedGauge(value: Float, maxValue: Float, label: String, subtitle: String, modifier: Modifier = Modifier) {
    @Suppress("UNUSED_VARIABLE") val rev = AppThemeState.revision
    val color = ThemeFontColor.color
    // The arc is full at maxValue; faster results stay at full.
    val fraction by animateFloatAsState((value / maxValue).coerceIn(0f, 1f), label = "speed_gauge")
    Box(modifier = modifier.aspectRatio(1f), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // The stroke is 8% of the shorter side, and the arc box is inset by half a stroke so
            // the thick line stays inside the canvas. On a 200 px canvas the stroke is 16 px, and
            // the box is 184 px square starting at (8, 8).
            val stroke = size.minDimension * 0.08f
            val topLeft = Offset(stroke / 2f, stroke / 2f)
            val arcSize = Size(size.width - stroke, size.height - stroke)
            // The sweep starts at the lower left (135°) and runs clockwise to the lower right.
            drawArc(Color(0xFF00FF00).copy(alpha = 0.15f), 135f, 270f, false, topLeft, arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round))
            // A faint full-length track is drawn first, then the solid arc over it, covering 270°
            // times the animated fraction.
            drawArc(Color(0xFF00FF00), 135f, 270f * fraction, false, topLeft, arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round))
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The number shows the raw value, so it keeps rising even after the arc is full.
            OutlinedSpeedText(text = SpeedTesterFormat.formatSpeed(value), fontSize = 26.sp, color = color, bold = true)
            OutlinedSpeedText(text = label, fontSize = 12.sp, color = color.copy(alpha = 0.9f), bold = false)
            // An empty subtitle adds no row, so the column gets shorter and stays centered.
            if (subtitle.isNotEmpty()) {
                OutlinedSpeedText(text = subtitle, fontSize = 11.sp, color = color.copy(alpha = 0.9f), bold = false)
            }
        }
    }
}

/**
 * 测速结果：Пинг / Загрузка / Отдача 三列
 */
@Composable
fun SpeedTestResultRow(pingMs: Float, downloadMbps: Float, uploadMbps: Float) {
    // SpaceEvenly gives equal gaps around the three cells, whatever their widths.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
        SpeedResultCell("⏱ Пинг", SpeedTesterFormat.formatPing(pingMs), "мс")
        SpeedResultCell("▼ Загрузка", SpeedTesterFormat.formatSpeed(downloadMbps), "Mbps")
        SpeedResultCell("▲ Отдача", SpeedTesterFormat.formatSpeed(uploadMbps), "Mbps")
    }
}

@Composable
private fun SpeedResultCell(title: String, value: String, unit: String) {
    val color = ThemeFontColor.color
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The title and unit are small and dimmed, with the bold value between them.
        OutlinedSpeedText(text = title, fontSize = 11.sp, color = color.copy(alpha = 0.9f), bold = false)
        OutlinedSpeedText(text = value, fontSize = 20.sp, color = color, bold = true)
        OutlinedSpeedText(text = unit, fontSize = 10.sp, color = color.copy(alpha = 0.9f), bold = false)
    }
}
