/*
 * Builds the shared pieces of the home screen: a set of icon buttons laid out as a row or a
 * column, a pair of purchase buttons, a connection status label, a loading spinner and a
 * four-section navigation bar. HomeIconButtonsRow and HomeIconButtonsColumn only choose the
 * container, and both hand off to one private emitter of the same four ThemedButtons, so the icon
 * set is identical in both layouts. The status label picks one message by priority and passes it
 * to a renderer that stacks copies of the text to outline it. In the navigation bar, each section
 * reports press and release through a callback that writes a shared pressed index. The bar's
 * background drawing reads that index to thicken the dividers around the pressed section.
 */
package com.fenlezo.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fenlezo.R
import com.fenlezo.ui.components.ThemedButton
import com.fenlezo.ui.theme.AppThemeState
import com.fenlezo.ui.theme.UiTheme
import com.fenlezo.ui.theme.rememberUiScale
import com.fenlezo.ui.theme.textPrimary

/**
 * Lays the four icon buttons out horizontally using the caller's arrangement. The buttons come
 * from HomeIconButton, so their order and icons match the column variant.
 */
@Composable
fun HomeIconButtonsRow(
    spacing: Dp,
    arrangement: Arrangement.Horizontal,
    useCreatorRouting: Boolean,
    onSettings: () -> Unit,
    onToggleRouting: () -> Unit,
    onSpeedTest: () -> Unit,
    onWizard: () -> Unit
) {
    androidx.compose.foundation.layout.Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = arrangement,
        verticalAlignment = Alignment.CenterVertically
    ) {
        HomeIconButton(
            useCreatorRouting = useCreatorRouting,
            onSettings = onSettings,
            onToggleRouting = onToggleRouting,
            onSpeedTest = onSpeedTest,
            onWizard = onWizard
        )
    }
}

/**
 * Stacks the same four icon buttons vertically and spreads them evenly over whatever height the
 * caller's modifier gives the column.
 */
@Composable
fun HomeIconButtonsColumn(
    modifier: Modifier = Modifier,
    spacing: Dp,
    useCreatorRouting: Boolean,
    onSettings: () -> Unit,
    onToggleRouting: () -> Unit,
    onSpeedTest: () -> Unit,
    onWizard: () -> Unit
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        HomeIconButton(
            useCreatorRouting = useCreatorRouting,
            onSettings = onSettings,
            onToggleRouting = onToggleRouting,
            onSpeedTest = onSpeedTest,
            onWizard = onWizard
        )
    }
}

/**
 * Emits four ThemedButtons straight into the enclosing Row or Column scope without a container of
 * its own, so the caller's arrangement positions each button separately. The order is settings,
 * routing toggle, speed test, wizard, which is also the order the nav bar uses.
 */
@Composable
private fun HomeIconButton(
    useCreatorRouting: Boolean,
    onSettings: () -> Unit,
    onToggleRouting: () -> Unit,
    onSpeedTest: () -> Unit,
    onWizard: () -> Unit
) {
    ThemedButton(
        text = "",
        onClick = onSettings,
        iconResId = R.drawable.ic_settings,
        contentDescription = "Настройки приложений"
    )
    // The routing button swaps both its icon and its description based on useCreatorRouting. The
    // flag is not changed here; a tap only calls onToggleRouting, so the caller must flip the flag
    // and recompose before the icon changes.
    ThemedButton(
        text = "",
        onClick = onToggleRouting,
        iconResId = if (useCreatorRouting) R.drawable.ic_guyfawkes else R.drawable.ic_ru_flag,
        contentDescription = if (useCreatorRouting) "Маршрутизация: RU напрямую" else "Маршрутизация: всё через VPN"
    )
    ThemedButton(
        text = "",
        onClick = onSpeedTest,
        iconResId = R.drawable.ic_speedometer,
        contentDescription = "Тест скорости"
    )
    ThemedButton(
        text = "",
        onClick = onWizard,
        iconResId = R.drawable.ic_master,
        contentDescription = "Мастер настройки"
    )
}

/**
 * Places the two purchase buttons side by side as one centred group with a fixed gap of spacing
 * between them. Top alignment keeps their top edges level if one of them grows taller.
 */
@Composable
fun BuyTrialRow(
    spacing: Dp,
    btnFontSize: Int,
    onBuy: () -> Unit,
    onTrial: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top
    ) {
        ThemedButton(text = "Купить ключ", onClick = onBuy, fontSize = btnFontSize)
        ThemedButton(text = "Пробный период", onClick = onTrial, fontSize = btnFontSize)
    }
}

/**
 * Chooses one status message by priority and draws it outlined. The checks run in order, so a
 * pending connect or trial load wins even when already connected. An empty key list also wins over
 * a missing selection: with isConnected false, keysCount 0 and selectedIndex -1, noKeyText is
 * shown rather than the select-a-key prompt.
 */
@Composable
fun ConnectionStatusText(
    isConnecting: Boolean,
    isTrialLoading: Boolean,
    isConnected: Boolean,
    selectedIndex: Int,
    keysCount: Int,
    activeKeyName: String,
    noKeyText: String,
    readyText: String,
    fontSize: androidx.compose.ui.unit.TextUnit
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val statusText = when {
            isConnecting || isTrialLoading -> "Подключение..."
            isConnected -> "Подключено: $activeKeyName"
            keysCount == 0 -> noKeyText
            // Reached only when nothing is connecting, nothing is connected and at least one key
            // exists; a negative index means no key is selected.
            selectedIndex < 0 -> "Выберите ключ"
            else -> readyText
        }
        OutlinedStatusText(text = statusText, fontSize = fontSize)
    }
}

/**
 * Fakes an outlined label by stacking 17 copies of the same text in one Box, where later children
 * paint over earlier ones. Eight black copies are shifted 2.4dp in each direction, then eight
 * white copies are shifted 1.2dp, and the themed-colour text sits unshifted on top. The result is
 * a black outer ring around a white inner ring.
 */
@Composable
private fun OutlinedStatusText(
    text: String,
    fontSize: androidx.compose.ui.unit.TextUnit
) {
    val outline = androidx.compose.ui.graphics.Color.Black
    // Eight directions used to draw the outline layers around the text
    val offsets = listOf(
        -1f to 0f,
        1f to 0f,
        0f to -1f,
        0f to 1f,
        -1f to -1f,
        1f to -1f,
        -1f to 1f,
        1f to 1f
    )
    Box(contentAlignment = Alignment.Center) {
        // Each offset scales a unit direction, so a diagonal copy moves 2.4dp on both axes, about
        // 3.4dp in total, slightly further out than the straight copies.
        offsets.forEach { (dx, dy) ->
            Text(
                text = text,
                modifier = Modifier.offset(x = (dx * 2.4f).dp, y = (2.4f * dy).dp),
                color = outline,
                fontSize = fontSize,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
        offsets.forEach { (dx, dy) ->
            Text(
                text = text,
                modifier = Modifier.offset(x = (dx * 1.2f).dp, y = (1.2f * dy).dp),
                color = androidx.compose.ui.graphics.Color.White,
                fontSize = fontSize,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
        // Drawn last so the fill colour covers the centre of both rings; the offset copies show
        // only where they stick out past its glyph edges.
        Text(
            text = text,
            color = com.fenlezo.ui.theme.ThemeFontColor.color,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Emits a spinner and then a spacer bottomSpacer high straight into the caller's layout. Because
 * there is no wrapping layout, the gap only lands below the spinner when the caller stacks its
 * children vertically.
 */
@Composable
fun TrialLoadingIndicator(bottomSpacer: Dp) {
    CircularProgressIndicator(color = textPrimary)
    Spacer(modifier = Modifier.height(bottomSpacer))
}

/**
 * Draws a pill-shaped bar of four equal-width pressable sections over a painted metallic or glass
 * background. The bar height scales with uiScale, so at 1.5 it is 84dp. Pressing any section
 * thickens the dividers that border it.
 */
@Composable
fun HomeNavBar(
    modifier: Modifier = Modifier,
    useCreatorRouting: Boolean,
    onSettings: () -> Unit,
    onToggleRouting: () -> Unit,
    onSpeedTest: () -> Unit,
    onWizard: () -> Unit
) {
    val uiScale = rememberUiScale()
    AppThemeState.revision
    val isGlass = AppThemeState.theme == UiTheme.GLASS
    // The glass theme uses low-alpha white stops so the background shows through. The other theme
    // uses opaque greys that run dark, light, lightest, light, dark along the diagonal.
    val silverColors = if (isGlass) {
        listOf(
            androidx.compose.ui.graphics.Color(0x44FFFFFF),
            androidx.compose.ui.graphics.Color(0x22FFFFFF),
            androidx.compose.ui.graphics.Color(0x11FFFFFF),
            androidx.compose.ui.graphics.Color(0x22FFFFFF),
            androidx.compose.ui.graphics.Color(0x33FFFFFF)
        )
    } else {
        listOf(
            androidx.compose.ui.graphics.Color(0xFF7C828C),
            androidx.compose.ui.graphics.Color(0xFFD7DCE3),
            androidx.compose.ui.graphics.Color(0xFFF6F8FA),
            androidx.compose.ui.graphics.Color(0xFFAEB4BD),
            androidx.compose.ui.graphics.Color(0xFF868C96)
        )
    }
    val borderColor = if (isGlass) androidx.compose.ui.graphics.Color(0x88FFFFFF) else androidx.compose.ui.graphics.Color(0xFFE9EDF2)
    // Percent-based corners of 50 round each end into a full semicircle at any bar height.
    val capsule = androidx.compose.foundation.shape.RoundedCornerShape(50)
    // The outer sections get 28dp corners so their clipped press area follows the pill ends. At a
    // uiScale of 1 the bar is 56dp high, so 28dp is exactly half the height.
    val leftShape = androidx.compose.foundation.shape.RoundedCornerShape(
        topStart = 28.dp,
        topEnd = 0.dp,
        bottomEnd = 0.dp,
        bottomStart = 28.dp
    )
    val midShape = androidx.compose.foundation.shape.RoundedCornerShape(0.dp)
    val rightShape = androidx.compose.foundation.shape.RoundedCornerShape(
        topStart = 0.dp,
        topEnd = 28.dp,
        bottomEnd = 28.dp,
        bottomStart = 0.dp
    )

    // Holds the index of the section under a finger, 0 to 3 from left to right, or -1 when none is
    // pressed. The sections' onPressChange callbacks write it, and the divider drawing reads it.
    var pressedIndex by remember { mutableStateOf(-1) }
    // Animated widths for pressed dividers, three times the resting width: the dark line springs
    // from 1.2 to 3.6 and the light line from 0.8 to 2.4.
    val dividerThickness = androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (pressedIndex >= 0) 3.6f else 1.2f,
        animationSpec = androidx.compose.animation.core.spring(
            dampingRatio = 0.55f,
            stiffness = 900f
        ),
        label = "navDivider"
    )
    val dividerThicknessLight = androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (pressedIndex >= 0) 2.4f else 0.8f,
        animationSpec = androidx.compose.animation.core.spring(
            dampingRatio = 0.55f,
            stiffness = 900f
        ),
        label = "navDividerLight"
    )

    // Clip comes before border and drawBehind, so the painted gradients and dividers are cut to
    // the pill shape.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height((56f * uiScale).dp)
            .clip(capsule)
            .border(1.dp, borderColor.copy(alpha = 0.80f), capsule)
            .drawBehind {
                // Drawn first: the diagonal base gradient runs from the top-left corner to the
                // bottom-right corner of the bar.
                drawRect(
                    brush = androidx.compose.ui.graphics.Brush.linearGradient(
                        colors = silverColors,
                        start = androidx.compose.ui.geometry.Offset(0f, 0f),
                        end = androidx.compose.ui.geometry.Offset(size.width, size.height)
                    )
                )
                // An overlaid sheen goes from translucent white at the top, through clear in the
                // middle, to a faint dark tint at the bottom, over either theme's base gradient.
                drawRect(
                    brush = androidx.compose.ui.graphics.Brush.verticalGradient(
                        colors = listOf(
                            androidx.compose.ui.graphics.Color(0x66FFFFFF),
                            androidx.compose.ui.graphics.Color(0x00FFFFFF),
                            androidx.compose.ui.graphics.Color(0x33000000)
                        ),
                        startY = 0f,
                        endY = size.height
                    )
                )
                // The three dividers sit at a quarter, a half and three quarters of the width,
                // exactly on the boundaries of the four weight-1 sections. On a 400px-wide bar
                // they fall at x 100, 200 and 300.
                val dividerCount = 3
                val spacing = size.width / (dividerCount + 1).toFloat()
                repeat(dividerCount) { index ->
                    val x = spacing * (index + 1)
                    // Dividers next to the pressed section grow thicker
                    val isPressedDivider = pressedIndex >= 0 && (pressedIndex == index || pressedIndex == index + 1)
                    // Divider i lies between section i and section i+1. Pressing section 1
                    // thickens dividers 0 and 1, while pressing end section 0 or 3 thickens only
                    // divider 0 or divider 2. Once pressedIndex returns to -1, every divider
                    // switches straight to the fixed resting width, so only the growth is
                    // animated.
                    val darkWidth = if (isPressedDivider) dividerThickness.value else 1.2f
                    val lightWidth = if (isPressedDivider) dividerThicknessLight.value else 0.8f
                    // The dark line is inset from the top and bottom by 6px times uiScale so it
                    // stops short of the rounded border.
                    drawLine(
                        color = androidx.compose.ui.graphics.Color(0x55000000),
                        start = androidx.compose.ui.geometry.Offset(x, 6f * uiScale),
                        end = androidx.compose.ui.geometry.Offset(x, size.height - (6f * uiScale)),
                        strokeWidth = darkWidth
                    )
                    // The light highlight is shifted right by the dark line's current width, so it
                    // stays just beside the dark line as that line grows.
                    drawLine(
                        color = androidx.compose.ui.graphics.Color(0x44FFFFFF),
                        start = androidx.compose.ui.geometry.Offset(x + darkWidth, 6f),
                        end = androidx.compose.ui.geometry.Offset(x + darkWidth, size.height - 6f),
                        strokeWidth = lightWidth
                    )
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // Each section takes weight 1, so all four share the width equally and line up with the
        // three dividers drawn behind them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each section's callback writes its own index on press and -1 on release, so the bar
            // tracks a single pressed section.
            NavBarSection(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(leftShape),
                iconResId = R.drawable.ic_settings,
                contentDescription = "Настройки приложений",
                uiScale = uiScale,
                onClick = onSettings,
                onPressChange = { pressed -> pressedIndex = if (pressed) 0 else -1 }
            )
            NavBarSection(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(midShape),
                iconResId = if (useCreatorRouting) R.drawable.ic_guyfawkes else R.drawable.ic_ru_flag,
                contentDescription = if (useCreatorRouting) "Маршрутизация: RU напрямую" else "Маршрутизация: всё через VPN",
                uiScale = uiScale,
                onClick = onToggleRouting,
                onPressChange = { pressed -> pressedIndex = if (pressed) 1 else -1 }
            )
            NavBarSection(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(midShape),
                iconResId = R.drawable.ic_speedometer,
                contentDescription = "Тест скорости",
                uiScale = uiScale,
                onClick = onSpeedTest,
                onPressChange = { pressed -> pressedIndex = if (pressed) 2 else -1 }
            )
            NavBarSection(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(rightShape),
                iconResId = R.drawable.ic_master,
                contentDescription = "Мастер настройки",
                uiScale = uiScale,
                onClick = onWizard,
                onPressChange = { pressed -> pressedIndex = if (pressed) 3 else -1 }
            )
        }
    }
}

/**
 * One press target of the nav bar. It reports its press state upward, plays a haptic tick on
 * touch, shrinks its icon while held, and calls onClick only when the press ends in a real
 * release.
 */
@Composable
private fun NavBarSection(
    modifier: Modifier = Modifier,
    iconResId: Int,
    contentDescription: String,
    uiScale: Float,
    onClick: () -> Unit,
    onPressChange: (Boolean) -> Unit
) {
    val haptic = LocalHapticFeedback.current
    val isPressed = remember { mutableStateOf(false) }
    // Squashes the content on press to 92% of its width and 82% of its height, so it flattens more
    // than it narrows, then springs back on release.
    val scaleX = androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (isPressed.value) 0.92f else 1f,
        animationSpec = androidx.compose.animation.core.spring(
            dampingRatio = 0.55f,
            stiffness = 900f
        ),
        label = "navScaleX"
    )
    val scaleY = androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (isPressed.value) 0.82f else 1f,
        animationSpec = androidx.compose.animation.core.spring(
            dampingRatio = 0.55f,
            stiffness = 900f
        ),
        label = "navScaleY"
    )

    Box(
        modifier = modifier.pointerInput(Unit) {
            // Press state follows the finger; the click fires only on release
            awaitEachGesture {
                // With requireUnconsumed set to false, the press registers even when another
                // handler has already consumed the down event.
                awaitFirstDown(requireUnconsumed = false)
                isPressed.value = true
                onPressChange(true)
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                // Returns null when the gesture is cancelled, for example when the pointer leaves
                // the section or another handler consumes it. The press visuals reset either way,
                // but onClick runs only for a real up.
                val up = waitForUpOrCancellation()
                isPressed.value = false
                onPressChange(false)
                if (up != null) {
                    onClick()
                }
            }
        },
        contentAlignment = Alignment.Center
    ) {
        // The scale is applied in graphicsLayer on an inner box, and the animated values are read
        // inside the layer block. Pressing therefore changes only the drawing: the outer box keeps
        // its size and hit area, and layout is not redone on each frame.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    this.scaleX = scaleX.value
                    this.scaleY = scaleY.value
                },
            contentAlignment = Alignment.Center
        ) {
            // An Unspecified tint keeps the drawable's own colours instead of painting it one
            // colour. The icon size scales with uiScale, giving 28dp at a scale of 1.
            Icon(
                painter = painterResource(iconResId),
                contentDescription = contentDescription,
                modifier = Modifier.size((28f * uiScale).dp),
                tint = androidx.compose.ui.graphics.Color.Unspecified
            )
        }
    }
}
