/*
 * Runs a four-step onboarding walkthrough over the app background. Each step dims the screen, cuts
 * a glowing hole over one region of the main screen, and points at it with one or two comic-style
 * speech bubbles; a bottom panel handles navigation. OnboardingScreen holds the current step
 * index, and goNext and goBack change it. That index selects both the rectangle passed to
 * HighlightOverlay and which ComicBubble calls are composed. Highlight rectangles are computed
 * from the screen size in dp with fixed offsets and height fractions, not measured from real
 * views. Leaving the walkthrough, from the last step or the skip text, goes through onClose.
 */
package com.fenlezo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlezo.ui.components.AppBackgroundImage
import com.fenlezo.ui.components.ThemedButton

// ─── Комиксный пузырь ───
@Composable
fun ComicBubble(
    text: String,
    anchorFractionX: Float,
    anchorFractionY: Float,
    arrowDirection: ArrowDirection = ArrowDirection.DOWN,
    bubbleWidthFraction: Float = 0.75f,
    bubbleHeightFraction: Float = 0.32f,
    modifier: Modifier = Modifier
) {
    // Colours and arrow size are fixed per bubble, and the same 18dp arrow size is reused below as
    // the gap between the anchor point and the bubble.
    val bubbleFill = Color(0xFFFFF176)
    val bubbleBorder = Color(0xFF333333)
    val arrowSize = 18.dp

    // BoxWithConstraints supplies the maxWidth and maxHeight of the space the caller gives, and
    // every position below is a fraction of that space. The anchors therefore match screen
    // fractions only when the bubble fills the screen, as it does in OnboardingScreen.
    Box(modifier = modifier.fillMaxSize()) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            val bubbleW = maxWidth * bubbleWidthFraction
            // bubbleH is used only to place the bubble; the drawn box below takes the height of
            // its text plus padding, not this value.
            val bubbleH = maxHeight * bubbleHeightFraction
            val gap = arrowSize

            // bx and by are the top-left corner of the bubble's Column in dp; ax is the arrow's x
            // offset inside that Column.
            var bx: Dp; var by: Dp; var ax: Dp

            // DOWN centres the bubble on the anchor and puts it above, UP centres it and puts it
            // below, and both put the arrow mid-width. Example for UP on a 360x640 dp area with
            // anchor (0.5, 0.5) and default fractions: bubbleW = 270, bx = 180 - 135 = 45, by =
            // 320 + 18 = 338, ax = 135 - 9 = 126.
            when (arrowDirection) {
                ArrowDirection.DOWN -> { bx = maxWidth * anchorFractionX - bubbleW / 2; by = maxHeight * anchorFractionY - bubbleH - gap; ax = bubbleW / 2 - arrowSize / 2 }
                ArrowDirection.UP -> { bx = maxWidth * anchorFractionX - bubbleW / 2; by = maxHeight * anchorFractionY + gap; ax = bubbleW / 2 - arrowSize / 2 }
                // RIGHT and LEFT centre the bubble vertically on the anchor and place it one gap
                // to the left or right of it.
                ArrowDirection.RIGHT -> { bx = maxWidth * anchorFractionX - bubbleW - gap; by = maxHeight * anchorFractionY - bubbleH / 2; ax = bubbleW }
                ArrowDirection.LEFT -> { bx = maxWidth * anchorFractionX + gap; by = maxHeight * anchorFractionY - bubbleH / 2; ax = -1.dp }
            }
            // Clamping keeps a 4dp margin from every edge and also reserves the arrow gap
            // vertically. coerceIn throws when the range is empty, so bubbleW must stay below
            // maxWidth - 8dp and bubbleH below maxHeight - gap - 8dp. Example: the right bubble of
            // the first step on 360 dp has bubbleW 187.2 and raw bx 280.8 - 93.6 = 187.2, which is
            // clamped to 360 - 187.2 - 4 = 168.8. Because ax is relative to the bubble, a clamped
            // bubble carries its arrow along with it.
            bx = bx.coerceIn(4.dp, maxWidth - bubbleW - 4.dp)
            by = by.coerceIn(4.dp, maxHeight - bubbleH - gap - 4.dp)

            // The lambda form of offset rounds to whole pixels at placement time. width(bubbleW)
            // fixes the Column width, so ax and the centred text are measured against it.
            Column(modifier = Modifier.offset { IntOffset(bx.roundToPx(), by.roundToPx()) }.width(bubbleW)) {
                // For UP the arrow is composed before the box, so it sits above the bubble and
                // points up.
                if (arrowDirection == ArrowDirection.UP) ArrowTriangle(bubbleBorder, arrowSize, arrowDirection, ax)

                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .drawBehind {
                            // The fill is drawn first and the 3dp border over it, both with the
                            // same 16dp radius as the clip shape.
                            drawRoundRect(color = bubbleFill, cornerRadius = androidx.compose.ui.geometry.CornerRadius(16.dp.toPx()))
                            drawRoundRect(color = bubbleBorder, cornerRadius = androidx.compose.ui.geometry.CornerRadius(16.dp.toPx()), style = Stroke(width = 3.dp.toPx()))
                        }
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                ) {
                    // fillMaxWidth lets TextAlign.Center centre each line across the bubble width
                    // minus the 16dp side padding.
                    Text(text = text, color = Color(0xFF222222), fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 18.sp, modifier = Modifier.fillMaxWidth())
                }

                // For DOWN the arrow follows the box, so it hangs under the bubble.
                if (arrowDirection == ArrowDirection.DOWN) ArrowTriangle(bubbleBorder, arrowSize, arrowDirection, ax)
            }
        }
    }
}

/**
 * Draws a filled triangle in a size by size square. Only DOWN and UP build a path; for any other
 * direction the path stays empty and the Canvas draws nothing.
 */
@Composable
private fun ArrowTriangle(color: Color, size: Dp, direction: ArrowDirection, offsetX: Dp) {
    // Path coordinates are in pixels, so the dp size is converted with the current density first.
    val sizePx = with(androidx.compose.ui.platform.LocalDensity.current) { size.toPx() }
    val path = Path()
    when (direction) {
        // Base along the top edge, apex at the bottom centre.
        ArrowDirection.DOWN -> { path.moveTo(0f, 0f); path.lineTo(sizePx, 0f); path.lineTo(sizePx / 2, sizePx); path.close() }
        // Base along the bottom edge, apex at the top centre.
        ArrowDirection.UP -> { path.moveTo(0f, sizePx); path.lineTo(sizePx, sizePx); path.lineTo(sizePx / 2, 0f); path.close() }
        else -> {}
    }
    // offsetX shifts the triangle along the Column's width. y stays 0 because the Column's child
    // order already places the triangle above or below the box.
    Canvas(modifier = Modifier.offset(x = offsetX, y = 0.dp).size(size, size)) { drawPath(path, color) }
}

// ─── Затемнение с вырезом под подсвеченную область ───
@Composable
fun HighlightOverlay(highlightRect: Rect, modifier: Modifier = Modifier) {
    // Drawn in its own offscreen layer, so the Clear below cuts only the dim layer.
    Canvas(modifier = modifier.fillMaxSize().graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)) {
        // The whole area is dimmed with 55% black before the highlight rectangle is punched fully
        // transparent.
        drawRect(color = Color.Black.copy(alpha = 0.55f))
        val glowColor = Color(0xFF00FF00).copy(alpha = 0.5f)
        // Clear is drawn before the two outlines, so both outlines stay visible. If it were drawn
        // after them, it would erase the part of the 3dp stroke that lies inside the rectangle.
        drawRect(color = Color.Transparent, topLeft = highlightRect.topLeft, size = highlightRect.size, blendMode = BlendMode.Clear)
        // The inner outline follows the rectangle with 12dp corners. The halo on the next line is
        // inflated by 4dp on every side, so it is 8dp wider and taller, and uses a 6dp stroke with
        // alpha set to 0.25.
        drawRoundRect(color = glowColor, topLeft = highlightRect.topLeft, size = highlightRect.size, cornerRadius = androidx.compose.ui.geometry.CornerRadius(12.dp.toPx()), style = Stroke(width = 3.dp.toPx()))
        drawRoundRect(color = glowColor.copy(alpha = 0.25f), topLeft = highlightRect.topLeft + Offset(-4.dp.toPx(), -4.dp.toPx()), size = androidx.compose.ui.geometry.Size(highlightRect.width + 8.dp.toPx(), highlightRect.height + 8.dp.toPx()), cornerRadius = androidx.compose.ui.geometry.CornerRadius(16.dp.toPx()), style = Stroke(width = 6.dp.toPx()))
    }
}

// ─── Emoji-хелпер ───
val emojiList = listOf("✨", "🔑", "🚀", "🎉", "💡", "😎", "⚡", "🔥", "🛡️", "🎯", "💚", "📡")

// ─── Экран онбординга ───
@Composable
fun OnboardingScreen(onClose: () -> Unit, onGoToWizard: () -> Unit) {
    // Screen size in dp comes from the configuration. It sets both the slide distance and every
    // highlight rectangle, all of which are recomputed on each recomposition.
    val configuration = LocalConfiguration.current
    val screenWidthDp = configuration.screenWidthDp.dp
    val screenHeightDp = configuration.screenHeightDp.dp

    // List order is page order, and each step's highlight area selects both the cut-out and the
    // bubbles. Descriptions are empty because the explanatory text lives in the bubbles.
    val steps = listOf(
        OnboardingStep("🔑 Импорт ключа", "", HighlightArea.TOP_BAR_PLUS_QR),
        OnboardingStep("⚡ Подключение", "", HighlightArea.CENTER_CONNECT),
        OnboardingStep("🎯 Управление", "", HighlightArea.ROUTING_ROW),
        OnboardingStep("📋 Логи", "", HighlightArea.LOGS_BUTTON)
    )

    // currentStep indexes steps and stays within 0 to steps.size - 1, because goNext and goBack
    // check the bounds before changing it.
    var currentStep by remember { mutableStateOf(0) }
    // 1 = вправо (далее), -1 = влево (назад)
    var slideDirection by remember { mutableStateOf(1) }

    // Анимация смещения кадра
    val slideOffset = remember { Animatable(0f) }
    // The effect restarts on every step change and cancels any slide still running. It snaps the
    // offset to one screen width in dp, positive going forward and negative going back, then eases
    // to 0 over 350 ms. It reads the slideDirection that goNext or goBack set in the same click.
    LaunchedEffect(currentStep) {
        slideOffset.snapTo(slideDirection * screenWidthDp.value)
        slideOffset.animateTo(0f, animationSpec = tween(350, easing = FastOutSlowInEasing))
    }

    // Advances one step; on the last step it calls onClose instead of moving past the end.
    fun goNext() {
        if (currentStep < steps.size - 1) {
            slideDirection = 1
            currentStep++
        } else {
            onClose()
        }
    }

    // Does nothing on the first step, so the index never drops below 0.
    fun goBack() {
        if (currentStep > 0) {
            slideDirection = -1
            currentStep--
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Фон приложения
        AppBackgroundImage(modifier = Modifier.fillMaxSize())

        // Позиции элементов для подсветки
        val density = androidx.compose.ui.platform.LocalDensity.current

        val topBarRect = Rect(Offset(0f, 0f), Offset(with(density) { screenWidthDp.toPx() }, with(density) { 56.dp.toPx() }))

        // The plus/QR rectangle runs from 140dp to 8dp left of the right edge and from 8dp to 48dp
        // below the top. The logs rectangle mirrors it on the left, from 8dp to 80dp.
        val plusQrRect = Rect(
            topLeft = Offset(with(density) { (screenWidthDp - 140.dp).toPx() }, with(density) { 8.dp.toPx() }),
            bottomRight = Offset(with(density) { (screenWidthDp - 8.dp).toPx() }, with(density) { 48.dp.toPx() })
        )
        val logsRect = Rect(
            topLeft = Offset(with(density) { 8.dp.toPx() }, with(density) { 8.dp.toPx() }),
            bottomRight = Offset(with(density) { 80.dp.toPx() }, with(density) { 48.dp.toPx() })
        )

        // A 112dp square centred at half the width and 42% of the height. On 360x640 dp that is x
        // 124..236 and y 212.8..324.8, before conversion to pixels.
        val centerButtonRect = Rect(
            topLeft = Offset(with(density) { (screenWidthDp.value / 2 - 56.dp.value).dp.toPx() }, with(density) { (screenHeightDp.value * 0.42f - 56.dp.value).dp.toPx() }),
            bottomRight = Offset(with(density) { (screenWidthDp.value / 2 + 56.dp.value).dp.toPx() }, with(density) { (screenHeightDp.value * 0.42f + 56.dp.value).dp.toPx() })
        )
        // Spans from 24dp to 45% of the width, and from 78% to 82% of the height.
        val buyKeyRect = Rect(
            topLeft = Offset(with(density) { 24.dp.toPx() }, with(density) { (screenHeightDp.value * 0.78f).dp.toPx() }),
            bottomRight = Offset(with(density) { (screenWidthDp.value * 0.45f).dp.toPx() }, with(density) { (screenHeightDp.value * 0.82f).dp.toPx() })
        )
        // Full width minus 8dp on each side, between 30% and 38% of the height.
        val routingRowRect = Rect(
            topLeft = Offset(with(density) { 8.dp.toPx() }, with(density) { (screenHeightDp.value * 0.30f).dp.toPx() }),
            bottomRight = Offset(with(density) { (screenWidthDp.value - 8.dp.value).dp.toPx() }, with(density) { (screenHeightDp.value * 0.38f).dp.toPx() })
        )

        // NONE maps to Rect.Zero, a zero-size cut-out, so the dim layer has no visible hole.
        val activeRect = when (steps[currentStep].highlightArea) {
            HighlightArea.TOP_BAR_PLUS_QR -> plusQrRect
            HighlightArea.CENTER_CONNECT -> centerButtonRect
            HighlightArea.BUY_KEY_BUTTON -> buyKeyRect
            HighlightArea.ROUTING_ROW -> routingRowRect
            HighlightArea.LOGS_BUTTON -> logsRect
            HighlightArea.NONE -> Rect.Zero
        }

        // Composed after the background and before the bubbles and bottom panel, so only the
        // background is dimmed.
        HighlightOverlay(highlightRect = activeRect)

        // ─── Пузыри в воздухе ───
        when (steps[currentStep].highlightArea) {
            // This step shows two bubbles at once, below the top bar: one under the "+"/QR buttons
            // on the right and one under "Логи" on the left. Their anchors (0.78 and 0.14) and
            // widths (0.52 and 0.44) keep them side by side without overlap.
            HighlightArea.TOP_BAR_PLUS_QR -> {
                ComicBubble(
                    text = "Нажми «+» если уже скопировал\nVLESS-ключ — он вставится сам!\n\nИли нажми «QR» чтобы\nотсканировать ключ с картинки.\n\nВсё просто: скопировал → нажал → готово! 🔥",
                    anchorFractionX = 0.78f, anchorFractionY = 0.10f, arrowDirection = ArrowDirection.UP, bubbleWidthFraction = 0.52f, bubbleHeightFraction = 0.35f
                )
                // Worked on 360 dp: this bubble is 158.4 wide, and its raw x of 50.4 - 79.2 =
                // -28.8 clamps to 4. It spans 4..162.4 while the right bubble spans 168.8..356,
                // and both start at y = 0.10 * height + 18dp.
                ComicBubble(
                    text = "А это «Логи» — твой\nсекретный дневник VPN.\nТуда пишется ВСЁ что\nпроисходит! 📒\n\n(Но об этом позже 😉)",
                    anchorFractionX = 0.14f, anchorFractionY = 0.10f, arrowDirection = ArrowDirection.UP, bubbleWidthFraction = 0.44f, bubbleHeightFraction = 0.32f
                )
            }
            HighlightArea.CENTER_CONNECT -> {
                // This step shows two bubbles: one under the centre button and one under the
                // buy-key area near 81% of the height.
                ComicBubble(
                    text = "Вот она — ГЛАВНАЯ КНОПКА! 💚\n\nЕсть ключ? Жми «Вкл» и ты\nв интернете без границ!\n\nНет ключа? Не беда!\nЖми «Вкл» и мы выдадим\nтебе пробный на 24 часа.\n\nБЕСПЛАТНО. БЕЗ СМС. 😎",
                    anchorFractionX = 0.48f, anchorFractionY = 0.52f, arrowDirection = ArrowDirection.UP, bubbleWidthFraction = 0.70f, bubbleHeightFraction = 0.38f
                )
                // On a 640 dp height, bubbleH is 192. The raw y of 518.4 + 18 = 536.4 exceeds the
                // limit 640 - 192 - 18 - 4 = 426, so the bubble is lifted to start at 426.
                ComicBubble(
                    text = "Понравилось?\nЖми «Купить ключ»\nи выбирай тариф!\n\n200₽/мес — дёшево\nи сердито! 💸",
                    anchorFractionX = 0.26f, anchorFractionY = 0.81f, arrowDirection = ArrowDirection.UP, bubbleWidthFraction = 0.55f, bubbleHeightFraction = 0.30f
                )
            }
            // No bubble for this area; only the overlay is shown.
            HighlightArea.BUY_KEY_BUTTON -> {}
            HighlightArea.ROUTING_ROW -> {
                // An anchor at 44% of the height puts the bubble just below the routing row, whose
                // rectangle ends at 38%.
                ComicBubble(
                    text = "Четыре кнопки — четыре силы!\n\n⚙️ Шестерёнка: выбирай\nкакие приложения через VPN\n\n🇷🇺 Флаг/Маска: RU сайты\nнапрямую, остальное через VPN\n\n⚡ Спидометр: проверь\nскорость интернета\n\n🎓 Мастер: быстрая настройка\nразрешений для Android",
                    anchorFractionX = 0.55f, anchorFractionY = 0.44f, arrowDirection = ArrowDirection.UP, bubbleWidthFraction = 0.78f, bubbleHeightFraction = 0.40f
                )
            }
            HighlightArea.LOGS_BUTTON -> {
                // On 360 dp the 259.2-wide bubble would start at 64.8 - 129.6 = -64.8, so it is
                // clamped to 4. Its centred arrow then lands near x 133.6 rather than at the
                // anchor.
                ComicBubble(
                    text = "«Логи» — твой технический\nдневник! 📋\n\nЗдесь видно ВСЁ:\n• удалось ли подключиться\n• какой сервер используется\n• что пошло не так (и почему)\n\nЕсли что-то не работает —\nоткрой логи и покажи\nподдержке. Это как\n«чёрный ящик» самолёта,\nтолько для VPN! ✈️",
                    anchorFractionX = 0.18f, anchorFractionY = 0.10f, arrowDirection = ArrowDirection.UP, bubbleWidthFraction = 0.72f, bubbleHeightFraction = 0.42f
                )
            }
            HighlightArea.NONE -> {}
        }

        // ─── Нижняя панель ───
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Точки прогресса
            Row(modifier = Modifier.padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One dot per step; the current dot is larger and fully opaque, the others are at
                // 35% alpha.
                steps.forEachIndexed { idx, _ ->
                    Box(modifier = Modifier.size(if (idx == currentStep) 10.dp else 8.dp).clip(CircleShape)
                        .background(if (idx == currentStep) Color(0xFF00FF00) else Color(0xFF00FF00).copy(alpha = 0.35f)))
                }
            }

            // Заголовок
            Text(steps[currentStep].title, color = Color(0xFF2A2F36), fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 16.dp))

            // Кнопки
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // Кнопка Назад (← влево) или пустое место на первом шаге
                if (currentStep > 0) {
                    ThemedButton("← Назад", onClick = { goBack() })
                } else {
                    // The 80dp spacer fills the left slot on the first step, so SpaceBetween still
                    // has three children and the counter stays between the two side slots.
                    Spacer(Modifier.width(80.dp))
                }

                // Shown 1-based, for example 1 / 4 on the first step.
                Text("${currentStep + 1} / ${steps.size}", color = Color(0xFF2A2F36), fontSize = 13.sp)

                // Кнопка Далее / Понятно (→ вправо)
                ThemedButton(
                    if (currentStep < steps.size - 1) "Далее →" else "Понятно! 🚀",
                    onClick = { if (currentStep < steps.size - 1) goNext() else onClose() }
                )
            }

            // ─── Текст пропуска внизу ───
            Spacer(Modifier.height(8.dp))
            // remember keeps one interaction source across recompositions. With indication set to
            // null, the skip text shows no press ripple.
            val interactionSource = remember { MutableInteractionSource() }
            Text(
                "Пропустить",
                color = Color(0xFF2A2F36),
                fontSize = 13.sp,
                modifier = Modifier
                    .clickable(interactionSource = interactionSource, indication = null) { onClose() }
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            )
        }
    }
}
