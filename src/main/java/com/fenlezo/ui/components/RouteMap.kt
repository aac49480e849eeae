/*
 * Draws an animated 16:9 map of two looping routes between a phone node, two relay nodes and two
 * server nodes, with one moving icon on each route. RouteMap sizes each loop's duration from route
 * lengths computed by routeLenNorm and approxLen over Seg curves. Each frame, it turns the
 * infinite-transition progress values into positions with positionOnRoute. LaunchedEffect loops
 * step two cycle counters on the same durations, so pickBitmapAt can show a different bitmap on
 * each lap. When not connected, only the faint route paths and the labels are drawn.
 */
package com.fenlezo.ui.components

import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp

import com.fenlezo.R
import com.fenlezo.ui.theme.AppThemeState
import com.fenlezo.ui.theme.ThemeFontColor
import com.fenlezo.ui.theme.Accent

import kotlinx.coroutines.delay

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

@Composable
fun RouteMap(
    isConnected: Boolean,
    creatorRouting: Boolean,
    modifier: Modifier = Modifier,
    vpnIcons: List<ImageBitmap> = emptyList(),
    directIcons: List<ImageBitmap> = emptyList()
) {
    // The VPN loop always lasts ytBaseMs. In normal mode the direct loop is scaled by its length
    // ratio, so both icons move at about the same speed. For example, a direct route half as long
    // as the VPN route gets 7800 * 0.5 = 3900 ms.
    val ytBaseMs = 7800f
    val ytLenOuter = routeLenNorm(isYouTube = true)
    val sbLenOuter = routeLenNorm(isYouTube = false, creatorRouting = creatorRouting)

    val ytDurOuter = ytBaseMs.toInt()
    // Outside creator mode the scaled duration is floored at 600 ms, so a very short route cannot
    // produce a near-zero or zero tween.
    val sbDurOuter = if (creatorRouting) {
        // Creator mode: фиксированная быстрая анимация (короткий маршрут клиент ↔ Сбер)
        2600
    } else {
        (ytBaseMs * sbLenOuter / ytLenOuter).toInt().coerceAtLeast(600)
    }

    // <<< State для смены иконок каждый цикл >>>
    var vpnCycle by remember { mutableStateOf(0) }
    // Both counters are remembered outside key(creatorRouting), so the icon rotation position
    // survives a mode switch.
    var directCycle by remember { mutableStateOf(0) }

    // When creatorRouting changes, everything remembered inside this block is discarded. The
    // transition and both effects then restart from zero with the new durations.
    key(creatorRouting) {
    // <<< Infinite transitions (единые для всех анимаций) >>>
    val infinite = rememberInfiniteTransition(label = "route2")
    // yt runs linearly from 0 to 1 once per ytDurOuter and jumps back to 0. It is the progress
    // along the whole VPN route, including the return leg.
    val yt by infinite.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(ytDurOuter, easing = LinearEasing), RepeatMode.Restart),
        label = "yt"
    )
    val sb by infinite.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(sbDurOuter, easing = LinearEasing), RepeatMode.Restart),
        label = "sb"
    )
    val pulse by infinite.animateFloat(
        0.85f, 1.15f,
        infiniteRepeatable(tween(1200, easing = EaseInOutSine), RepeatMode.Reverse),
        label = "pulse"
    )
    val glowAngle by infinite.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(3000, easing = LinearEasing), RepeatMode.Restart),
        label = "glow"
    )

    // <<< Цикл смены иконок в такт анимации >>>
    LaunchedEffect(ytDurOuter) {
        // The effect is keyed on the duration, so a new duration cancels and restarts this loop.
        // Each delay equals one transition lap, which advances the VPN icon once per lap.
        while (true) {
            delay(ytDurOuter.toLong())
            vpnCycle++
        }
    }
    // Works the same way for the direct route, paced by sbDurOuter.
    LaunchedEffect(sbDurOuter) {
        while (true) {
            delay(sbDurOuter.toLong())
            directCycle++
        }
    }

    // One measurer is shared by every label drawn in this canvas.
    val tm = rememberTextMeasurer()
    val sberIcon = painterResource(R.drawable.ic_sber)
    val ytIcon = painterResource(R.drawable.ic_youtube)
    val ruFlag = painterResource(R.drawable.ic_ru_flag)
    val deFlag = painterResource(R.drawable.ic_de_flag)
    val phoneIcon = painterResource(R.drawable.ic_smartphone)

    // <<< Цвета маршрутов; цвет подписей — из темы >>>
    val green = Color(0xFF00FF00)
    @Suppress("UNUSED_EXPRESSION")
    AppThemeState.revision
    val labelColor = ThemeFontColor.color
    val gold = Color(0xFFFFD700)
    val cyan = Color(0xFF00D4FF)
    val red = Color(0xFFFF6B6B)
    val gray = Color(0xFF555555)

    Box(
        modifier = modifier
    ) {
        // The inner box fixes a 16:9 aspect ratio, and the canvas fills it exactly. That matches
        // the 16 by 9 geometry that routeLenNorm uses for timing.
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
        Canvas(Modifier.matchParentSize()) {
            val w = size.width
            val h = size.height
            // All sizes scale from the shorter side against a 360-unit reference. A 640x360 canvas
            // gives base 1, so lines are 3 px wide and moving icons are 52 px.
            val base = min(w, h) / 360f
            val lineW = 3f * base

            // <<< Точки на карте >>>
            val client = Offset(w * 0.50f, h * 0.86f)      // Клиент (телефон) — снизу центра
            val moscow = Offset(w * 0.76f, h * 0.62f)      // Москва — правее центра
            val frankfurt = Offset(w * 0.24f, h * 0.28f)   // Германия — верхний левый
            val sber = Offset(w * 0.90f, h * 0.90f)        // Сбербанк — справа снизу
            val youtube = Offset(w * 0.10f, h * 0.90f)     // YouTube — левый нижний

            // <<< Сегменты маршрутов (с контрольными точками для дуг) >>>
            val cm = Seg(client, moscow, Offset(w * 0.60f, h * 0.72f))
            val mf = Seg(moscow, frankfurt, Offset(w * 0.50f, h * 0.36f))
            val fy = Seg(frankfurt, youtube, Offset(w * 0.14f, h * 0.58f))
            val cs = Seg(client, sber, Offset(w * 0.74f, h * 0.96f))
            // fm is a separate arc, not mf reversed. Its control point differs slightly, so the
            // return leg to Moscow curves on its own line.
            val fm = Seg(frankfurt, moscow, Offset(w * 0.52f, h * 0.36f))
            val ms = Seg(moscow, sber, Offset(w * 0.90f, h * 0.74f))

            // Every route path is drawn faintly on each frame, whatever the connection state, as a
            // background for the moving icons.
            faint(cm.path, green, lineW)
            faint(mf.path, cyan, lineW)
            faint(fy.path, red, lineW)
            faint(cs.path, gold, lineW)
            faint(fm.path, cyan, lineW)
            faint(ms.path, gold, lineW)
            faint(Seg(youtube, client, Offset(w * 0.28f, h * 0.90f)).path, red, lineW)

            val nodeSpecs = listOf(
                client to Accent, moscow to gold, frankfurt to cyan, sber to gold, youtube to red
            )
            // When disconnected, only the labels are added on top of the faint paths. The early
            // return skips the moving icons and all node images.
            if (!isConnected) {
                drawLabels(tm, base, labelColor, client, moscow, frankfurt, sber, youtube)
                return@Canvas
            }

            val moveIconSize = 52f * base

            // VPN-маршрут (клиент → Москва → Германия → YouTube и обратно к клиенту):
            // везём PNG-иконку VPN-запроса по всему маршруту. Цикл.
            val ytFwd = listOf(cm, mf, fy)
            val ytDirectBack = listOf(Seg(youtube, client, Offset(w * 0.28f, h * 0.90f)))
            val ytWhole = ytFwd + ytDirectBack
            // The VPN icon's position is found by arc length, so it moves at a steady speed across
            // segments of different lengths.
            val posVpn = positionOnRoute(ytWhole, yt)
            // If vpnIcons is empty, this returns null and the painter icon is drawn instead.
            val vpnBmp = pickBitmapAt(vpnIcons, vpnCycle)
            if (vpnBmp != null) drawBitmapNode(vpnBmp, posVpn, moveIconSize)
            else drawIconNode(ytIcon, posVpn, moveIconSize)

            // Direct-маршрут. Два режима:
            //  - Обычный: клиент → Москва → Германия → Москва → Сбер и обратно к клиенту.
            //  - Creator-режим: только клиент ↔ Сбер.
            val sbDirectBack = listOf(Seg(sber, client, Offset(w * 0.74f, h * 0.96f)))
            // In creator mode the direct icon only goes to the Sber node and back. Otherwise it
            // goes through Moscow, Frankfurt, back to Moscow, then to Sber, and returns directly.
            val sbWhole = if (creatorRouting) {
                listOf(cs) + sbDirectBack
            } else {
                listOf(cm, mf, fm, ms) + sbDirectBack
            }
            val posDirect = positionOnRoute(sbWhole, sb)
            val dirBmp = pickBitmapAt(directIcons, directCycle)
            if (dirBmp != null) drawBitmapNode(dirBmp, posDirect, moveIconSize)
            else drawIconNode(sberIcon, posDirect, moveIconSize)

            // <<< Узлы маршрута: клиент, Москва, Германия, Сбер, YouTube >>>
            // YouTube-узел — текущая VPN-иконка.
            val ytNodeBmp = pickBitmapAt(vpnIcons, vpnCycle)
            // Сбер-узел — текущая direct-иконка.
            val sberNodeBmp = pickBitmapAt(directIcons, directCycle)

            // Nodes are drawn after the moving icons so they appear on top. Each end node shows
            // the same bitmap that its route's moving icon currently shows.
            drawIconNode(phoneIcon, client, 80f * base)
            drawIconNode(ruFlag, moscow, 36f * base)
            drawIconNode(deFlag, frankfurt, 36f * base)
            if (sberNodeBmp != null) {
                drawBitmapNode(sberNodeBmp, sber, 80f * base)
            } else {
                drawIconNode(sberIcon, sber, 80f * base)
            }
            if (ytNodeBmp != null) {
                drawBitmapNode(ytNodeBmp, youtube, 80f * base)
            } else {
                drawIconNode(ytIcon, youtube, 80f * base)
            }

            // <<< Подписи узлов над иконками >>>
            drawLabels(tm, base, labelColor, client, moscow, frankfurt, sber, youtube)
        }
        }
    }
    }
}

// <<< Приблизительная длина маршрута в нормализованных координатах (для пропорционального времени) >>>
private fun routeLenNorm(isYouTube: Boolean, creatorRouting: Boolean = true): Float {
    // Моделируем координаты в нормализованных (0..1) единицах через уже существующие Offset-точки
    // на геометрии с шириной ~16 и высотой ~9 (произвольно).
    val w = 16f
    // A 16 by 9 space matches the canvas aspect ratio. The ratio between two route lengths here is
    // therefore the same as on a real canvas at any size.
    val h = 9f
    fun p(x: Float, y: Float) = Offset(x * w, y * h)
    val client = p(0.50f, 0.86f)
    val moscow = p(0.76f, 0.62f)
    val frankfurt = p(0.24f, 0.28f)
    val sber = p(0.90f, 0.90f)
    val youtube = p(0.10f, 0.90f)

    val cm = Seg(client, moscow, p(0.60f, 0.72f))
    val mf = Seg(moscow, frankfurt, p(0.50f, 0.36f))
    val fy = Seg(frankfurt, youtube, p(0.14f, 0.58f))
    val cs = Seg(client, sber, p(0.74f, 0.96f))
    val fm = Seg(frankfurt, moscow, p(0.52f, 0.36f))
    val ms = Seg(moscow, sber, p(0.90f, 0.74f))
    val ytBack = Seg(youtube, client, p(0.28f, 0.90f))
    val sbBack = Seg(sber, client, p(0.74f, 0.96f))

    // These lists mirror ytWhole and sbWhole in RouteMap. creatorRouting only affects the
    // non-YouTube branch.
    val segs = if (isYouTube) listOf(cm, mf, fy, ytBack)
    else if (creatorRouting) listOf(cs, sbBack)
    else listOf(cm, mf, fm, ms, sbBack)
    // The sum is done in Double and then narrowed back to Float.
    return segs.sumOf { approxLen(it).toDouble() }.toFloat()
}

/**
 * Draws a wide, nearly transparent stroke under a narrower, slightly stronger one, which gives a
 * soft glow along the path.
 */
private fun DrawScope.faint(path: Path, color: Color, lineW: Float) {
    drawPath(path, color.copy(alpha = 0.05f), style = Stroke(width = lineW * 2f, cap = StrokeCap.Round))
    drawPath(path, color.copy(alpha = 0.13f), style = Stroke(width = lineW, cap = StrokeCap.Round))
}

/**
 * Draws two static halo circles, then a core whose radius is scaled by pulse. A white highlight
 * circles the centre at 70% of the pulsed radius, at glowAngle degrees. For example, radius 10 and
 * pulse 1.15 give a core of 11.5 and an orbit of 8.05.
 */
private fun DrawScope.drawNode(center: Offset, color: Color, radius: Float, pulse: Float, glowAngle: Float) {
    drawCircle(color = color.copy(alpha = 0.08f), radius = radius * 2.2f, center = center)
    drawCircle(color = color.copy(alpha = 0.15f), radius = radius * 1.5f, center = center)
    val pr = radius * pulse
    val rad = Math.toRadians(glowAngle.toDouble()).toFloat()
    val o = 0.70f * pr
    drawCircle(color = Color.White.copy(alpha = 0.50f), radius = pr * 0.45f,
        center = Offset(center.x + o * cos(rad), center.y + o * sin(rad)))
    drawCircle(color = color, radius = pr, center = center)
    drawCircle(color = Color.White.copy(alpha = 0.75f), radius = pr * 0.25f,
        center = center)
}

/**
 * Measures both texts at nominal size first to check whether the legend fits. It then scales icon,
 * gaps and font by one factor and measures again at the final size.
 */
private fun DrawScope.drawLegend(tm: TextMeasurer, base: Float, green: Color,
    sberIcon: Painter, ytIcon: Painter) {
    // <<< Легенда: маленькие иконки + текст рядом (вверху карты) >>>

    // <<< Отступы легенды >>>
    var iconSize = 32f * base        // <<< размер иконок легенды >>>
    var gapIconText = 8f * base      // <<< расстояние иконка → текст >>>
    var gapItems = 26f * base        // <<< расстояние между двумя легендами >>>
    var fontSize = 7f * base         // <<< размер шрифта легенды >>>

    val ytText = "иностранные запросы"
    val sbText = "запросы по РФ"

    val style0 = TextStyle(color = green, fontSize = fontSize.sp, fontWeight = FontWeight.Bold)
    val yt0 = tm.measure(ytText, style0)
    val sb0 = tm.measure(sbText, style0)

    val total0 =
        iconSize + gapIconText + yt0.size.width +
                gapItems +
                (iconSize + gapIconText + sb0.size.width)

    val avail = size.width * 0.92f   // <<< доступная ширина с запасом по краям >>>
    // Shrinks only and never enlarges. For example, total0 = 500 against avail = 460 gives a scale
    // of 0.92 for every dimension.
    if (total0 > avail && total0 > 0f) {
        val scale = avail / total0
        iconSize *= scale            // <<< авто-масштаб всей легенды, чтобы не вылезала за края >>>
        gapIconText *= scale
        gapItems *= scale
        fontSize *= scale
    }

    // y2 is the shared vertical centre of both icons and both texts, measured from a top margin of
    // 20 base units.
    val y2 = 20f * base + (iconSize / 2f)

    val style = TextStyle(color = green, fontSize = fontSize.sp, fontWeight = FontWeight.Bold)
    val ytLayout = tm.measure(ytText, style)
    val sbLayout = tm.measure(sbText, style)

    val ytItemW = iconSize + gapIconText + ytLayout.size.width
    val sbItemW = iconSize + gapIconText + sbLayout.size.width
    val totalW = ytItemW + gapItems + sbItemW

    // Centres the pair of legend items horizontally within the full canvas width.
    val startX = (size.width - totalW) / 2f
    val ytX = startX
    val sbX = startX + (ytItemW + gapItems)

    // <<< Иконка YouTube + текст >>>
    drawIconAt(ytIcon, Offset(ytX + iconSize / 2f, y2), iconSize)
    // The text starts after the icon and the gap, and is centred vertically on y2.
    drawText(ytLayout, topLeft = Offset(ytX + iconSize + gapIconText, y2 - ytLayout.size.height / 2f))

    // <<< Иконка Сбера + текст >>>
    drawIconAt(sberIcon, Offset(sbX + iconSize / 2f, y2), iconSize)
    drawText(sbLayout, topLeft = Offset(sbX + iconSize + gapIconText, y2 - sbLayout.size.height / 2f))
}

/**
 * Draws the painter as a square of iconSize centred on center, by moving the origin to the
 * square's top-left corner.
 */
private fun DrawScope.drawIconAt(painter: Painter, center: Offset, iconSize: Float) {
    val left = center.x - iconSize / 2f
    val top = center.y - iconSize / 2f
    translate(left, top) {
        with(painter) {
            draw(
                size = Size(iconSize, iconSize),
                alpha = 1f
            )
        }
    }
}

/**
 * Each label is centred on its node, shifted by dx and dy in base units plus shiftDp converted to
 * pixels. The colour passed as green is used for the top fill layer.
 */
private fun DrawScope.drawLabels(tm: TextMeasurer, base: Float, green: Color,
    client: Offset, moscow: Offset, frankfurt: Offset, sber: Offset, youtube: Offset
) {

    val style = TextStyle(color = green, fontSize = (6f * base).sp, fontWeight = FontWeight.Bold)
    // <<< Подпись с обводкой; shiftDp — вертикальный сдвиг в dp >>>
    fun label(text: String, at: Offset, dx: Float, dy: Float, shiftDp: Float = 0f) {
        val measured = tm.measure(text, style)
        // Converts dp to px with the canvas density. For example, -5 dp at density 3 moves the
        // label up 15 px.
        val pxOffset = shiftDp * this.density
        val pos = Offset(at.x - measured.size.width / 2f + dx * base, at.y - measured.size.height / 2f + dy * base + pxOffset)
        val stroke = style.copy(color = Color(0xFF000000))
        // <<< Чёрная обводка радиусом 2.4 px >>>
        val strokeLayout = tm.measure(text, stroke)
        // Eight copies offset around the position build a black outline. Later draws cover earlier
        // ones, so the order is black ring, white ring, then coloured text.
        listOf(
            Offset(-2.4f, 0f), Offset(2.4f, 0f),
            Offset(0f, -2.4f), Offset(0f, 2.4f),
            Offset(-2.4f, -2.4f), Offset(2.4f, -2.4f),
            Offset(-2.4f, 2.4f), Offset(2.4f, 2.4f)
        ).forEach { s -> drawText(strokeLayout, topLeft = pos + s) }
        val fill = style.copy(color = Color(0xFFFFFFFF))
        val fillLayout = tm.measure(text, fill)
        // <<< Белая обводка радиусом 1.2 px >>>
        listOf(
            Offset(-1.2f, 0f), Offset(1.2f, 0f),
            Offset(0f, -1.2f), Offset(0f, 1.2f),
            Offset(-1.2f, -1.2f), Offset(1.2f, -1.2f),
            Offset(-1.2f, 1.2f), Offset(1.2f, 1.2f)
        ).forEach { s -> drawText(fillLayout, topLeft = pos + s) }
        // The unshifted text in the style colour is drawn last, so it sits on top of both outline
        // rings.
        drawText(measured, topLeft = pos)
    }

    // <<< Позиция подписей >>>
    label("Клиент", client, 0f, -40f, -5f)     // <<< подпись над телефоном >>>
    label("Москва", moscow, 0f, -15f, -5f)     // <<< над узлом Москва >>>
    label("Франкфурт", frankfurt, 0f, -15f, -5f)  // <<< над узлом Германия >>>
    label("Сервер", sber, 0f, -40f, -5f)    // <<< над Сбером >>>
    label("Сервер", youtube, 0f, -40f, -5f)    // <<< над YouTube >>>
}

// <<< Сегмент маршрута: квадратичная кривая от a к b, изогнутая к control >>>
private class Seg(val a: Offset, val b: Offset, val control: Offset) {
    /**
     * The path is built once when the Seg is created. Segments are created again on every canvas
     * draw.
     */
    val path = Path().apply {
        moveTo(a.x, a.y)
        quadraticTo(control.x, control.y, b.x, b.y)
    }

    // Point on the curve at t in 0..1: (1-t)²·a + 2(1-t)t·control + t²·b.
    fun point(t: Float): Offset {
        // This is the quadratic Bezier formula. At t = 0 it gives a, at t = 1 it gives b, and at t
        // = 0.5 it gives a/4 + control/2 + b/4.
        val u = 1f - t
        return a * (u * u) + control * (2f * u * t) + b * (t * t)
    }
}

/**
 * Adds up the 24 straight chords between 25 evenly spaced curve samples. Chords never exceed the
 * curve, so the result is at most the true length.
 */
private fun approxLen(seg: Seg): Float {
    // <<< Берём 25 точек вдоль кривой и считаем сумму сегментов (приближение длины) >>>
    val n = 25
    var sum = 0f
    var px = seg.a.x
    var py = seg.a.y
    // Starts at i = 1 because sample 0 is seg.a, which already seeds px and py.
    for (i in 1 until n) {
        val t = i.toFloat() / (n - 1).toFloat()
        val p = seg.point(t)
        sum += hypot(p.x - px, p.y - py)
        px = p.x
        py = p.y
    }
    return sum
}

/**
 * Turns progress into a distance along the joined segments, then walks the segments until that
 * distance falls inside one. For example, lengths [2, 3] at progress 0.5 give a distance of 2.5,
 * which lands in the second segment at local 0.5 / 3 ≈ 0.17.
 */
private fun positionOnRoute(segs: List<Seg>, progress: Float): Offset {
    if (segs.isEmpty()) return Offset.Zero
    val p = progress.coerceIn(0f, 1f)
    val lens = segs.map { approxLen(it) }
    val total = lens.sum()
    // A zero or NaN total length fails this check, and the position falls back to the first
    // segment at the raw progress.
    if (!(total > 0f)) return segs[0].point(p)
    var dist = p * total
    for (i in segs.indices) {
        // The last segment takes any leftover distance from float rounding, so the walk always
        // returns inside the loop.
        if (dist <= lens[i] || i == segs.lastIndex) {
            val local = (dist / lens[i]).coerceIn(0f, 1f)
            return segs[i].point(local)
        }
        dist -= lens[i]
    }
    return segs.last().point(1f)
}

// <<< Точка на маршруте по индексу сегмента; при bidirectional — туда и обратно >>>
private fun DrawScope.drawOnRoute(segs: List<Seg>, colors: List<Color>, progress: Float, base: Float, bidirectional: Boolean) {
    // Picks a segment by equal shares of progress, not by length. For example, with 3 segments and
    // progress 0.75 bidirectional, p = 0.5, idxF = 1.5, and the dot sits halfway along the second
    // segment.
    val n = segs.size
    if (n == 0) return
    val p = if (bidirectional) {
        // In bidirectional mode, the first half of progress goes 0 to 1 and the second half comes
        // back 1 to 0.
        if (progress <= 0.5f) progress / 0.5f else (1f - progress) / 0.5f
    } else {
        progress
    }
    // The upper bound n - 0.001 keeps idx below n when p is 1.
    val idxF = (n * p).coerceIn(0f, n - 0.001f)
    val idx = idxF.toInt()
    val local = idxF - idx
    val seg = segs[idx]
    // Segments beyond the colour list reuse the last colour.
    val col = if (idx in colors.indices) colors[idx] else colors.last()
    // On the way back, the local parameter is mirrored so the dot travels each segment in reverse.
    val t = if (bidirectional && progress > 0.5f) 1f - local else local
    val pos = seg.point(t)
    drawCircle(color = col.copy(alpha = 0.18f), radius = base * 9f, center = pos)
    drawCircle(color = col, radius = base * 4f, center = pos)
    drawCircle(color = Color.White.copy(alpha = 0.85f), radius = base * 1.6f, center = pos)
}

// <<< Выбор bitmap по текущему «тику». Если список пуст — null (рисуем vector fallback). >>>
private fun pickBitmapAt(icons: List<ImageBitmap>, cycle: Int): ImageBitmap? {
    if (icons.isEmpty()) return null
    // The double modulo keeps the index in range for negative counters. For example, cycle -1 with
    // 3 icons gives (-1 + 3) % 3 = 2.
    val idx = ((cycle % icons.size) + icons.size) % icons.size
    return icons[idx]
}

/**
 * Draws the bitmap as a square centred on center. dstSize truncates to whole pixels, so 52.8
 * becomes 52.
 */
private fun DrawScope.drawBitmapNode(bmp: ImageBitmap, center: Offset, size: Float) {
    val left = center.x - size / 2f
    val top = center.y - size / 2f
    translate(left, top) {
        drawImage(
            image = bmp,
            dstSize = IntSize(size.toInt(), size.toInt())
        )
    }
}

/**
 * Centres the painter's square the same way as drawIconAt, at full opacity.
 */
private fun DrawScope.drawIconNode(painter: Painter, center: Offset, size: Float) {
    val left = center.x - size / 2f
    val top = center.y - size / 2f
    translate(left, top) {
        with(painter) {
            draw(
                size = Size(size, size),
                alpha = 1f
            )
        }
    }
}
