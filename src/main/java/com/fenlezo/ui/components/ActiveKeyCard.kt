/*
 * Draws themed capsule-style controls: a card with the active key's remaining days and name, a
 * pill button, a three-part capsule with tappable ends, a two-half capsule and a pay button that
 * squishes and follows the finger. Each public composable gets its gradient, border and text
 * colours from capsuleColors, which reads AppThemeState so a theme switch recomposes them. Every
 * public composable renders its labels through AutoFitEngravedText, which shrinks the font to fit
 * the width. The capsules keep a local pressedIndex that the gesture loops set on down and clear
 * on release. That state drives spring-animated dividers.
 */
package com.fenlezo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.unit.sp
import com.fenlezo.data.KeyStorage
import com.fenlezo.ui.theme.AppThemeState
import com.fenlezo.ui.theme.ThemeFontColor
import com.fenlezo.ui.theme.UiTheme
import kotlin.math.ceil
import kotlinx.coroutines.launch

/**
 * Background stops for the glass theme; every stop is a translucent white, so the surface behind
 * the card shows through the diagonal gradient.
 */
private val GlassKeyGradient = listOf(
    Color(0x44FFFFFF),
    Color(0x22FFFFFF),
    Color(0x11FFFFFF),
    Color(0x22FFFFFF),
    Color(0x33FFFFFF),
)
/**
 * Border colour for the glass theme, drawn at a further 0.8 alpha by each control.
 */
private val GlassKeyAccent = Color(0x88FFFFFF)
/**
 * Becomes the light layer colour in the glass theme; AutoFitEngravedText draws no light layer when
 * the theme is GLASS.
 */
private val GlassKeyText = Color(0xFFFFFFFF)
/**
 * Opaque greys, darker at both ends and lightest in the middle, so the diagonal gradient reads as
 * brushed metal.
 */
private val SilverKeyGradient = listOf(
    Color(0xFF7C828C),
    Color(0xFFD7DCE3),
    Color(0xFFF6F8FA),
    Color(0xFFAEB4BD),
    Color(0xFF868C96),
)
/**
 * Border colour for every theme other than GLASS.
 */
private val SilverKeyAccent = Color(0xFFE9EDF2)

// expiredAt is in seconds since the epoch.
private fun daysLeftText(expiredAt: Long): String {
    // expiredAt is multiplied into milliseconds before comparing with the wall clock, so the
    // result shifts if the device clock is changed.
    val millisLeft = expiredAt * 1_000L - System.currentTimeMillis()
    // Zero or negative time left means expired; this also keeps the day count below at 1 or more.
    if (millisLeft <= 0L) return "Ваш ключ истёк"
    // Any partial day rounds up: 36 hours left gives 1.5, shown as 2 days, and 1 ms left still
    // shows 1 day.
    val days = (millisLeft.toDouble() / 86_400_000L).let { ceil(it).toInt() }
    return "Ваш ключ будет действовать $days ${pluralDays(days)}"
}

// Russian plural form of "day" for the given count.
private fun pluralDays(days: Int): String = when {
    // The last digit decides, except for the teens: 1, 21 and 101 take this form, while 11 and 111
    // fall through to the else branch.
    days % 10 == 1 && days % 100 != 11 -> "день"
    // Counts ending in 2 to 4, such as 3 or 24, take this form; 12 to 14 are excluded and use the
    // else form.
    days % 10 in 2..4 && days % 100 !in 12..14 -> "дня"
    else -> "дней"
}

/**
 * Returns the palette for the current theme; engrave is ThemeFontColor.color in both branches, so
 * only background, border and light differ.
 */
@Composable
private fun capsuleColors(): CapsuleColors {
    // Read so that theme changes trigger recomposition.
    AppThemeState.revision
    // Only UiTheme.GLASS selects the glass palette; every other theme gets the silver one.
    return if (AppThemeState.theme == UiTheme.GLASS) CapsuleColors(
        GlassKeyGradient,
        GlassKeyAccent,
        ThemeFontColor.color,
        GlassKeyText,
    ) else CapsuleColors(
        SilverKeyGradient,
        SilverKeyAccent,
        ThemeFontColor.color,
        Color.White,
    )
}

/**
 * bg holds the gradient stops, border is the outline colour, engrave is the main text colour and
 * light is the colour of the highlight copy drawn under it.
 */
private data class CapsuleColors(
    val bg: List<Color>,
    val border: Color,
    val engrave: Color,
    val light: Color
)

// ---------- ОСНОВНОЙ КОМПОНЕНТ ----------

/**
 * Упрощённая карточка: заголовок + название активного ключа.
 * Отображает только активный ключ, без кнопок управления.
 */
@Composable
fun ActiveKeyCard(
    keys: List<KeyStorage.Item>,
    selectedIndex: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    textScale: Float = 1.0f,
    bare: Boolean = false
) {
    /**
     * getOrNull turns a negative or out-of-range selectedIndex into null, which shows the "no key
     * selected" title and no expiry line instead of throwing.
     */
    val active = keys.getOrNull(selectedIndex)
    val rawTitle = buildString {
        append("Активный ключ")
        active?.expiresAt?.let {
            append(" — ")
            append(daysLeftText(it))
        }
    }
    /**
     * Uses the same seconds-to-milliseconds test as daysLeftText, so the red engraving appears
     * exactly when the expired message does; a null expiresAt counts as not expired.
     */
    val expired = active?.expiresAt?.let { (it * 1000) - System.currentTimeMillis() <= 0 } == true

    /**
     * The palette is read once and split into locals used by both drawBehind blocks and both text
     * rows.
     */
    val cap     = capsuleColors()
    val bg      = cap.bg
    val border  = cap.border
    val engrave = cap.engrave
    val light   = cap.light

    /**
     * All dimensions scale linearly with textScale: at 1.5 the frame padding is 3dp, the outer
     * corner 24dp and the recess corner 15dp.
     */
    val framePadding = (2 * textScale).dp
    val contentTopGap = (3f * textScale).dp
    val recessRounding = (10 * textScale).dp
    val recessInsetH = (5 * textScale).dp
    val recessInsetV = (3f * textScale).dp

    val corner   = RoundedCornerShape((16 * textScale).dp)
    val cornerSm = RoundedCornerShape(recessRounding)
    
    /**
     * With bare set, the clip, border and gradient are dropped, leaving only the caller's
     * modifier, the click target and the padding; clip comes first so the gradients are cut to the
     * rounded corners.
     */
    val outerShell = (if (bare) Modifier else Modifier
        .clip(corner)
        .border(1.dp, border.copy(alpha = 0.80f), corner)
        .drawBehind {
            // A diagonal pass of the palette is painted first, then a vertical overlay that is
            // lighter at the top and darker at the bottom gives a gloss.
            val w = size.width; val h = size.height
            drawRect(Brush.linearGradient(bg, Offset(0f, 0f), Offset(w, h)))
            drawRect(Brush.verticalGradient(listOf(Color(0x55FFFFFF), Color(0x00FFFFFF), Color(0x22000000)), 0f, h))
        })

    /**
     * clickable sits before padding, so the padded frame edge responds to taps as well as the
     * content.
     */
    Box(
        modifier = modifier
            .then(outerShell)
            .clickable(onClick = onClick)
            .padding(framePadding),
        contentAlignment = Alignment.TopStart
    ) {

        // The expiry line is given an empty string when there is no expiry; AutoFitEngravedText
        // then skips measuring and keeps its base size.
        Column(Modifier.fillMaxWidth()) {
            // Срок действия активного ключа
            AutoFitEngravedText(
                text = active?.expiresAt?.let { daysLeftText(it) } ?: "",
                maxFontSize = (14 * textScale).sp,
                engrave = if (expired) Color(0xFF7A1B1B) else engrave,
                light = light,
                bold = false,
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(Modifier.height(contentTopGap))

            // Название активного ключа
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(cornerSm)
                    .drawBehind {
                        // Darker at the top and lighter at the bottom, with a 2-pixel dark line on
                        // top and a 2-pixel light line at the bottom, so the name strip looks sunk
                        // into the card; these strip sizes are in pixels, not dp.
                        val w = size.width; val h = size.height
                        drawRect(Brush.verticalGradient(listOf(Color(0x88000000), Color(0x33000000), Color(0x22FFFFFF)), 0f, h))
                        drawRect(Color(0x66000000), topLeft = Offset(0f, 0f), size = Size(w, 2f))
                        drawRect(Color(0x99FFFFFF), topLeft = Offset(0f, h - 2f), size = Size(w, 2f))
                    }
                    .border(1.dp, Color(0x55000000), cornerSm)
                    .heightIn(min = (20 * textScale).dp)
                    .padding(horizontal = recessInsetH, vertical = recessInsetV),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {

                // Shown both when the index misses the list and when no key is present.
                val activeTitle = active?.name ?: "Ключ не выбран"

                // The name is bold with a 15sp cap, one step above the 14sp expiry line, and both
                // shrink on their own to fit.
                AutoFitEngravedText(
                    text = activeTitle,
                    maxFontSize = (15 * textScale).sp,
                    engrave = engrave,
                    light = light,
                    bold = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}

@Composable
private fun EngravedKeyText(
    text: String,
    fontSize: TextUnit,
    engrave: Color,
    light: Color,
    bold: Boolean,
) {
    Box(contentAlignment = Alignment.Center) {
        Text(
            text = text,
            color = light.copy(alpha = 0.9f),
            fontSize = fontSize,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium,
            modifier = Modifier.offset(y = 1.dp),
            softWrap = false,
            maxLines = 1,
        )
        Text(
            text = text,
            color = engrave,
            fontSize = fontSize,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium,
            softWrap = false,
            maxLines = 1,
        )
    }
}

// Engraved single-line text whose font shrinks so it fits the available width

@Composable
private fun AutoFitEngravedText(text: String, maxFontSize: TextUnit, engrave: Color, light: Color, bold: Boolean, modifier: Modifier = Modifier) {
    // Read so the text recomposes when the theme changes
    AppThemeState.revision
    // In the glass theme a single flat text layer is drawn; otherwise a highlight copy sits under
    // the main text.
    val isGlass = AppThemeState.theme == UiTheme.GLASS
    // An unspecified size falls back to 14; otherwise the sp number is used as the upper limit.
    val base = if (maxFontSize.isUnspecified) 14f else maxFontSize.value
    BoxWithConstraints(modifier) {
        // Available width in pixels, compared below against the measured text width.
        val maxPx = with(LocalDensity.current) { maxWidth.toPx() }
        val fw = if (bold) FontWeight.Bold else FontWeight.Medium

        val measurer = rememberTextMeasurer()
        // The fitted size is recomputed only when the text, width or base size changes.
        val fitSize = remember(text, maxPx, base) {
            // Measure the text at the base size and scale it down in proportion to fit, never below 7

            var size = base
            // A width of zero, such as before layout, or empty text leaves the size at base.
            if (maxPx > 0f && text.isNotEmpty()) {
                val w = measurer.measure(text, style = TextStyle(fontWeight = fw), softWrap = false, maxLines = 1).size.width.toFloat()
                // The size scales by available over measured width and is clamped to 7..base: base
                // 15, 300px available and 400px measured give 11.25. Text narrower than the space
                // is clamped back up to base, never enlarged.
                if (w > 0f) size = (base * (maxPx / w)).coerceIn(7f, base)
            }
            size
        }

        // Centring inside a full-width box keeps shrunk text in the middle of its slot.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The light copy sits 1dp lower, so a thin bright edge shows below the engraved text.
            if (!isGlass) {
                Text(text, fontSize = fitSize.sp, fontWeight = fw, color = light.copy(alpha = 0.9f), modifier = Modifier.offset(y = 1.dp), softWrap = false, maxLines = 1)
            }
            // The glass theme uses ThemeFontColor directly, ignoring the engrave colour passed in.
            Text(text, fontSize = fitSize.sp, fontWeight = fw, color = if (isGlass) ThemeFontColor.color else engrave, softWrap = false, maxLines = 1)
        }
    }
}

@Composable
fun SilverPillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    textScale: Float = 1f
) {
    // Same palette as the card, so the button follows theme changes too.
    val capsuleCols = capsuleColors()
    val silverColors = capsuleCols.bg
    val borderColor = capsuleCols.border
    val engraveColor = capsuleCols.engrave
    val lightColor = capsuleCols.light
    // The corner radius scales with textScale, e.g. 32dp at 2.0.
    val corner = RoundedCornerShape(16.dp * textScale)
    // clickable comes after the drawing and before padding, so the whole painted pill, padding
    // included, is the touch target.
    Box(
        modifier = modifier
            .clip(corner)
            .border(1.dp, borderColor.copy(alpha = 0.8f), corner)
            .drawBehind {
                // Gradient runs from top-left to bottom-right over the measured size.
                val gradient = Brush.linearGradient(
                    colors = silverColors,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, size.height)
                )
                drawRect(gradient)
                // The same gloss overlay as the card: lighter at the top, darker at the bottom.
                val glint = Brush.verticalGradient(
                    colors = listOf(
                        Color(0x55FFFFFF),
                        Color(0x00FFFFFF),
                        Color(0x22000000)
                    ),
                    startY = 0f,
                    endY = size.height
                )
                drawRect(glint)
            }
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp * textScale, vertical = 12.dp * textScale),
        contentAlignment = Alignment.Center
    ) {
        // A 13sp cap, scaled, shrinking further to fit the padded width.
        AutoFitEngravedText(
            text = text, maxFontSize = 13.sp * textScale,
            engrave = engraveColor, light = lightColor, bold = true,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
fun SilverCapsule(
    leftText: String,
    onLeft: () -> Unit,
    rightText: String,
    onRight: () -> Unit,
    modifier: Modifier = Modifier,
    textScale: Float = 1f,
    center: @Composable () -> Unit,
) {
    // The palette fills the background; border, engrave and light feed the outline and the side
    // labels.
    val capsuleCols = capsuleColors()
    val silverColors = capsuleCols.bg
    val borderColor = capsuleCols.border
    val engraveColor = capsuleCols.engrave
    val lightColor = capsuleCols.light

    // A 50 percent corner gives fully rounded ends at any height.
    val shape = RoundedCornerShape(50)

    // Captured here because the gesture coroutines below cannot read composition locals.
    val haptic = LocalHapticFeedback.current
    // 눌린 쪽: -1=없음, 0=좌, 1=우. 눌린 쪽 구분선이 spring으로 두꺼워짐(1f→4f).
    var pressedIndex by remember { mutableStateOf(-1) }
    // The left divider grows to 4 while the left end is held; a damping ratio of 0.55 lets it
    // overshoot a little before settling.
    val leftThickness by animateFloatAsState(
        targetValue = if (pressedIndex == 0) 4f else 1f,
        animationSpec = spring(dampingRatio = 0.55f, stiffness = 900f),
        label = "capsuleLeftDivider",
    )
    // Mirrors the left divider for the right end, driven by pressedIndex == 1.
    val rightThickness by animateFloatAsState(
        targetValue = if (pressedIndex == 1) 4f else 1f,
        animationSpec = spring(dampingRatio = 0.55f, stiffness = 900f),
        label = "capsuleRightDivider",
    )
    // 좌/우 영역 폭 비율 (0.6 / 3.6)
    val sideFraction = 1f / 6f

    // Height is 80dp times textScale; the children share the width by weights 0.6, 2.4 and 0.6,
    // and the dividers are drawn over the background at the matching fractions.
    Row(
        modifier = modifier
            .height((80 * textScale).dp)
            .clip(shape)
            .border(width = 1.dp, color = borderColor.copy(alpha = 0.8f), shape = shape)
            .drawBehind {
                // The thickness values are read inside this draw block, so each animation frame
                // can redraw without a new layout.
                val w = size.width
                val h = size.height

                // Diagonal palette gradient over the full size, then the vertical gloss on top.
                drawRect(brush = Brush.linearGradient(colors = silverColors, start = Offset.Zero, end = Offset(w, h)), size = size)
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0x55FFFFFF), Color(0x00FFFFFF), Color(0x22000000),
                        ),
                        startY = 0f,
                        endY = h,
                    ),
                    size = size,
                )

                // 좌/우 구분선 — 좌측 선은 왼쪽으로, 우측 선은 오른쪽으로 두꺼워짐
                val leftX = w * sideFraction
                // Each divider sits one sixth in from its edge, matching 0.6 of a 3.6 weight
                // total: at w = 360 they are at 60 and 300. If the weights change, sideFraction
                // must change with them.
                val rightX = w - w * sideFraction
                val lineColor = Color(0x55000000)
                // Thickness is in pixels here, not dp, so the 1-to-4 range looks thinner on dense
                // screens.
                val baseThickness = 1f
                // The rectangle's left edge moves left by the extra thickness, so it grows
                // outward: at thickness 4 it covers leftX-3 to leftX+1.
                drawRect(
                    color = lineColor,
                    topLeft = Offset(leftX - (leftThickness - baseThickness), 0f),
                    size = Size(leftThickness, h),
                )
                // The right divider starts at rightX and grows rightward, away from the centre
                // area.
                drawRect(
                    color = lineColor,
                    topLeft = Offset(rightX, 0f),
                    size = Size(rightThickness, h),
                )
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 좌측 — 탭 영역
        Box(
            modifier = Modifier
                .weight(0.6f)
                .fillMaxHeight()
                .pointerInput(Unit) {
                    // Each gesture marks the end pressed and buzzes on the first down. The press
                    // flag is cleared on both release and cancel. onLeft runs only when
                    // waitForUpOrCancellation returns an up, not when it returns null after the
                    // pointer was consumed or left the bounds.
                    awaitEachGesture {
                        awaitFirstDown()
                        pressedIndex = 0
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        val up = waitForUpOrCancellation()
                        pressedIndex = -1
                        if (up != null) onLeft()
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // Side labels cap at 12sp scaled and shrink to the narrow end width.
            AutoFitEngravedText(
                text = leftText,
                maxFontSize = (12 * textScale).sp,
                engrave = engraveColor,
                light = lightColor,
                bold = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // 가운데 — center가 큰 영역 차지 (1:4:1)
        Box(
            modifier = Modifier.weight(2.4f),
            contentAlignment = Alignment.TopStart,
        ) {
            // The centre slot takes 2.4 of the 3.6 weight and receives no gesture handling here,
            // so its own content decides touches.
            center()
        }

        // 우측 — 좌측과 동일 패턴
        Box(
            modifier = Modifier
                .weight(0.6f)
                .fillMaxHeight()
                .pointerInput(Unit) {
                    // Same sequence as the left end, setting pressedIndex to 1 and calling onRight
                    // on a real release.
                    awaitEachGesture {
                        awaitFirstDown()
                        pressedIndex = 1
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        val up = waitForUpOrCancellation()
                        pressedIndex = -1
                        if (up != null) onRight()
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // Same sizing as the left label.
            AutoFitEngravedText(
                text = rightText,
                maxFontSize = (12 * textScale).sp,
                engrave = engraveColor,
                light = lightColor,
                bold = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
fun SilverTwoButtonCapsule(
    leftText: String,
    onLeft: () -> Unit,
    rightText: String,
    onRight: () -> Unit,
    modifier: Modifier = Modifier,
    textScale: Float = 1f
) {
    // One palette lookup feeds the background, border and both labels.
    val cc = capsuleColors()

    val silverColors = cc.bg
    val borderColor = cc.border
    val engrave = cc.engrave
    val light = cc.light

    // Fully rounded ends, as in SilverCapsule.
    val capsule = RoundedCornerShape(50)

    // Le due metà rispondono separatamente; pressedIndex indica quella premuta (-1 = nessuna).
    val haptic = LocalHapticFeedback.current
    // Both halves write this one value, so the shared divider reacts to either side.
    var pressedIndex by remember { mutableStateOf(-1) }
    // One divider between the halves widens to 3 while either half is held and springs back to 1
    // on release; as a dp width it changes layout each frame.
    val dividerWidth by animateFloatAsState(
        targetValue = if (pressedIndex >= 0) 3.0f else 1.0f,
        animationSpec = spring(dampingRatio = 0.55f, stiffness = 900f),
        label = "capsuleDivider"
    )

    // Height is 56dp times textScale; the halves take equal weight, with the divider's width taken
    // out of the middle.
    Row(
        modifier = modifier
            .height(56.dp * textScale)
            .clip(capsule)
            .border(1.dp, borderColor.copy(alpha = 0.8f), capsule)
            .drawBehind {
                // Background and gloss are drawn over the whole row, behind both halves and the
                // divider.
                val w = size.width
                val h = size.height
                // Diagonal palette gradient across the full row.
                drawRect(
                    brush = Brush.linearGradient(
                        colors = silverColors,
                        start = Offset(0f, 0f),
                        end = Offset(w, h)
                    )
                )
                // Vertical gloss overlay above the palette gradient.
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0x55FFFFFF),
                            Color(0x00FFFFFF),
                            Color(0x22000000)
                        ),
                        startY = 0f,
                        endY = h
                    )
                )
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Metà sinistra — zona premibile indipendente
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .pointerInput(Unit) {
                    // Press, haptic and release as in SilverCapsule; onLeft fires only when the
                    // pointer lifts without cancellation.
                    awaitEachGesture {
                        awaitFirstDown()
                        pressedIndex = 0
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        val up = waitForUpOrCancellation()
                        pressedIndex = -1
                        if (up != null) onLeft()
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // Left label, 13sp cap scaled.
            AutoFitEngravedText(leftText, (13 * textScale).sp, engrave, light, bold = true, modifier = Modifier.fillMaxWidth())
        }

        // Divisore che si ispessisce mentre una delle due metà è premuta
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .width(dividerWidth.dp)
                .background(Color(0x55000000))
        )

        // Metà destra — zona premibile indipendente
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .pointerInput(Unit) {
                    // Mirror of the left handler, setting index 1 and calling onRight.
                    awaitEachGesture {
                        awaitFirstDown()
                        pressedIndex = 1
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        val up = waitForUpOrCancellation()
                        pressedIndex = -1
                        if (up != null) onRight()
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // Right label, 13sp cap scaled.
            AutoFitEngravedText(rightText, (13 * textScale).sp, engrave, light, bold = true, modifier = Modifier.fillMaxWidth())
        }
    }
}

// Pressable capsule button that squishes when touched and shifts its content toward the pointer.
@Composable
fun SilverPayButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    textScale: Float = 1.0f
) {
    // Colours for the gradient, border and label of the visual pill inside the touch box.
    val capsuleCols = capsuleColors()
    val silverColors = capsuleCols.bg
    val borderColor = capsuleCols.border
    val engraveColor = capsuleCols.engrave
    val lightColor = capsuleCols.light

    // Base values in dp and sp before textScale is applied.
    val baseCorner = 16f
    val baseHPad = 28f
    val baseVPad = 14f
    val baseFontSize = 16f
    
    // At textScale 1.25 the corner radius is 20dp.
    val cornerRadius = (baseCorner * textScale).dp
    val corner = RoundedCornerShape(cornerRadius)
    
    // Captured for use inside the gesture coroutine.
    val haptic = LocalHapticFeedback.current
    // A composition-scoped coroutine runs the magnet decay, so it keeps going after the gesture
    // block returns.
    val scope = rememberCoroutineScope()
    // Press state drives the squish; magnetActive and magnetPos drive the content offset, and all
    // three are written from the gesture loop.
    val isPressedState = remember { mutableStateOf(false) }
    val magnetActiveState = remember { mutableStateOf(false) }
    val magnetPosState = remember { mutableStateOf(Offset.Zero) }
    
    // Squish animation states
    val squish = remember { Animatable(0f) }

    // Magnet settings
    val magnetMaxRadius = 40f
    // Movement in pixels a drag must exceed before the content starts following the finger.
    val magnetMoveThreshold = 10f

    // Trigger squish animation when pressed change
    val pressed = isPressedState.value
    // Keyed on the press flag, so each change cancels the running animation and starts the
    // opposite one from the current value.
    LaunchedEffect(pressed) {
        // Pressing reaches full squish in 50ms; release uses a bouncy spring whose 0.45 damping
        // overshoots below zero before settling.
        if (isPressedState.value) {
            // Squish down
            squish.animateTo(1f, tween(50))
        } else {
            // Spring up with bounce
            squish.animateTo(
                0f,
                spring(
                    dampingRatio = 0.45f,
                    stiffness = 280f
                )
            )
        }
    }

    Box(
        modifier = modifier
            .pointerInput(Unit) {
                // The outer box owns the touch handling, so the hit area stays put while the inner
                // pill moves and scales.
                awaitEachGesture {
                    // requireUnconsumed = false lets the press start even if something else
                    // already consumed the down.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // Only this pointer is followed; a second finger's events are ignored.
                    val pointerId = down.id
                    isPressedState.value = true
                    
                    // Haptics
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)

                    // Smoothed pointer position used to measure drag distance.
                    var currentOffset = Offset.Zero

                    // Runs until the tracked pointer is released or drops out of an event.
                    while (true) {
                        val event = awaitPointerEvent()
                        // A missing change for the tracked pointer ends the loop as if it were
                        // released.
                        val change = event.changes.find { it.id == pointerId } ?: break
                        
                        if (change.pressed) {
                            val dragDistance = change.position - currentOffset
                            
                            // Once the magnet is on, it stays on until the gesture ends, because
                            // only the reset below turns it off.
                            if (!magnetActiveState.value) {
                                // Drifting Phase
                                if (dragDistance.getDistance() < magnetMoveThreshold) {
                                    magnetActiveState.value = false
                                } else {
                                    magnetActiveState.value = true
                                }
                            }

                            // Each event keeps 75 percent of the old offset and adds 12 percent of
                            // the drag from the down point. A steady drag of d settles at 0.48d,
                            // so a 50px drag settles near 24px. Drags beyond about 83px hit the
                            // 40px cap.
                            if (magnetActiveState.value) {
                                // Magnetic following phase
                                val targetShift = (change.position - down.position)
                                val springForce = 0.12f
                                val force = targetShift * springForce
                                
                                val damping = 0.75f
                                val newOffset = magnetPosState.value * damping + force
                                val distance = newOffset.getDistance()
                                
                                // An offset past the radius is scaled back onto the 40px circle in
                                // the same direction.
                                if (distance > magnetMaxRadius) {
                                    magnetPosState.value = newOffset * (magnetMaxRadius / distance)
                                } else {
                                    magnetPosState.value = newOffset
                                }
                            } else {
                                // Drifting back to 0 if not magnetized yet
                                magnetPosState.value = currentOffset * 0.9f
                            }
                            // Exponential smoothing, 60 percent old and 40 percent new: from (0,0)
                            // a pointer at (50,0) gives (20,0).
                            currentOffset = currentOffset * 0.6f + change.position * 0.4f
                            // Consuming each move keeps parents such as scroll containers from
                            // acting on the same drag.
                            change.consume()
                        } else {
                            // Lifting the tracked pointer ends the loop.
                            break
                        }
                    }

                    // Elastic Spring Back
                    isPressedState.value = false
                    // Clears the magnet flag so the next gesture starts in the drift phase.
                    magnetActiveState.value = false
                    // Twenty steps about 16ms apart each keep 80 percent of the offset; 0.8 to the
                    // 20th is about 0.0115, so 40px falls to about 0.46px before the final snap to
                    // zero.
                    scope.launch {
                        // Animate the magnet offset back to zero
                        repeat(20) {
                            magnetPosState.value *= 0.8f
                            kotlinx.coroutines.delay(16)
                        }
                        magnetPosState.value = Offset.Zero
                    }

                    // onClick runs once the loop ends, whether the pointer lifted inside or
                    // outside the button.
                    onClick()
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // Silver Pay Visual
        val buttonPaddingH = ((baseHPad * textScale).dp)
        // Padding scales with textScale: 28 by 14 at 1.0, 35 by 17.5 at 1.25.
        val buttonPaddingV = ((baseVPad * textScale).dp)
        val textFontSize = (baseFontSize * textScale).sp
        
        // graphicsLayer comes first in the chain, so the scale and offset move the clip, border,
        // gradient and label together.
        Box(
            modifier = Modifier
                .graphicsLayer {
                    // Apply Squish transformation: 
                    // Vertical shrink by 15% when pressed
                    // Horizontal stretch by 5%
                    val squishValue = squish.value
                    // Full squish gives 1.05 wide by 0.85 tall; the release spring's overshoot
                    // makes squish briefly negative, so the pill is then slightly taller and
                    // narrower.
                    scaleX = 1f + (0.05f * squishValue)
                    scaleY = 1f - (0.15f * squishValue)
                    
                    // Apply Magnet offset
                    val magnetPos = magnetPosState.value
                    // The magnet offset is in pixels, capped at 40 from the centre.
                    translationX = magnetPos.x
                    translationY = magnetPos.y
                }
                .clip(corner)
                .border(1.dp, borderColor.copy(alpha = 0.8f), corner)
                .drawBehind {
                    // Gradient size comes from the pill's own measured bounds, before the layer
                    // transform.
                    val w = size.width
                    val h = size.height
                    // Diagonal palette gradient over the pill.
                    drawRect(
                        brush = Brush.linearGradient(
                            colors = silverColors,
                            start = Offset(0f, 0f),
                            end = Offset(w, h)
                        )
                    )
                    // Same gloss overlay as the other controls.
                    drawRect(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color(0x55FFFFFF),
                                Color(0x00FFFFFF),
                                Color(0x22000000)
                            ),
                            startY = 0f,
                            endY = h
                        )
                    )
                }
                .padding(horizontal = buttonPaddingH, vertical = buttonPaddingV)
            ,
            contentAlignment = Alignment.Center
        ) {
            // The label shrinks to the width left inside the padding, capped at the scaled 16sp.
            AutoFitEngravedText(
                text = text,
                maxFontSize = textFontSize,
                engrave = engraveColor,
                light = lightColor,
                bold = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
