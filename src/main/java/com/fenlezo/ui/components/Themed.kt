/*
 * Three composables pick a look based on AppThemeState.theme, reading AppThemeState.revision first
 * and discarding its value. ThemedButton wraps the Silver or LiquidGlass button in a Box that owns
 * focus and D-pad/Enter key handling, and passes down only a focus-ring colour.
 * ThemedTitleWithClose hands Silver to the engraved title. For Glass it builds a centred title
 * with a close button at the end. ThemedDialog always uses GlassDialog, whatever the theme.
 */
package com.fenlezo.ui.components

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenlezo.ui.theme.AppThemeState
import com.fenlezo.ui.theme.ThemeFontColor
import com.fenlezo.ui.theme.ThemedOutlinedText
import com.fenlezo.ui.theme.UiTheme

import kotlinx.coroutines.delay

/**
 * 通用主题化按钮、对话框、标题栏。
 * 根据 [AppThemeState.theme] 自动选择 Silver / LiquidGlass 实现。
 */

/** 主题化按钮。 */
@Composable
fun ThemedButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: androidx.compose.ui.graphics.Shape = RoundedCornerShape(50),
    textColor: Color? = null,       // 默认使用 ThemeFontColor.color
    disabled: Boolean = false,
    fontSize: Int = 14,
    icon: ImageVector? = null,
    iconResId: Int? = null,
    contentDescription: String? = null,
    enableMagnetic: Boolean = true,
    tapAfterReleaseDelayMs: Long = 30L,
    showOutline: Boolean = true,
    requestInitialFocus: Boolean = false,
) {
    // The value is discarded. Reading it is the line's only effect, so removing the line drops any
    // dependency this composable has on revision.
    AppThemeState.revision
    // A null textColor falls back to the theme font colour. The same colour is reused as the
    // focus-ring colour below.
    val effectiveColor = textColor ?: ThemeFontColor.color
    // Focus + D-pad center / ENTER key support
    val focusRequester = remember { FocusRequester() }
    // Set by onFocusChanged on the outer Box. It decides whether the inner button receives a
    // focus-ring colour or null.
    var isFocused by remember { mutableStateOf(false) }
    if (requestInitialFocus) {
        // Keyed on Unit, so it runs once when the button enters composition. It waits 200 ms
        // before asking for focus, and swallows any exception from requestFocus so a failed
        // request leaves the button unfocused instead of throwing.
        LaunchedEffect(Unit) {
            delay(200)
            try { focusRequester.requestFocus() } catch (_: Exception) {}
        }
    }
    // Focus modifiers sit on the caller's modifier so the outer Box owns focus and key handling;
    // the inner themed buttons get a bare Modifier and only show focus through focusRingColor.
    val focusedModifier = modifier
        .focusRequester(focusRequester)
        .onFocusChanged { isFocused = it.isFocused }
        .focusable(enabled = !disabled)
    // Key callback remembered until disabled or onClick changes
    val onKey = remember(disabled, onClick) {
        { event: KeyEvent ->
            if (event.type == KeyEventType.KeyUp &&
                (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter)
            ) {
                // Only KeyUp of DirectionCenter, Enter or NumPadEnter reaches here. The event is
                // consumed even when disabled, so it never passes to parents. KeyDown of these
                // keys returns false and is left to others.
                if (!disabled) onClick()
                true
            } else false
        }
    }
    // Key handling is attached last, after the focus modifiers
    val keyModifier = focusedModifier.onKeyEvent(onKey)
    // The caller's modifier, with focus and key handling, applies to this Box. The inner buttons
    // get a bare Modifier.
    Box(modifier = keyModifier) {
        // Only SILVER and GLASS are handled. Both branches pass the same arguments; they differ
        // only in the button composable.
        when (AppThemeState.theme) {
            UiTheme.SILVER -> {
                SilverGlassButton(
                    text = text, onClick = onClick, shape = shape, textColor = effectiveColor,
                    disabled = disabled, fontSize = fontSize, icon = icon, iconResId = iconResId,
                    contentDescription = contentDescription,
                    enableMagnetic = enableMagnetic, tapAfterReleaseDelayMs = tapAfterReleaseDelayMs,
                    showOutline = showOutline,
                    focusRingColor = if (isFocused) effectiveColor else null,
                    modifier = Modifier,
                )
            }
            // Same arguments as the Silver branch, so the two calls must change together.
            UiTheme.GLASS -> {
                LiquidGlassButton(
                    text = text, onClick = onClick, shape = shape, textColor = effectiveColor,
                    disabled = disabled, fontSize = fontSize, icon = icon, iconResId = iconResId,
                    contentDescription = contentDescription,
                    enableMagnetic = enableMagnetic, tapAfterReleaseDelayMs = tapAfterReleaseDelayMs,
                    showOutline = showOutline,
                    focusRingColor = if (isFocused) effectiveColor else null,
                    modifier = Modifier,
                )
            }
        }
    }
}

/** 主题化标题栏（带关闭按钮）。Silver: 镌刻标题; LiquidGlass: 居中标题+玻璃×按钮。 */
@Composable
fun ThemedTitleWithClose(
    text: String,
    onClose: () -> Unit,
    fontSize: TextUnit = 18.sp,
    modifier: Modifier = Modifier,
) {
    // Same discarded revision read as in ThemedButton.
    AppThemeState.revision
    when (AppThemeState.theme) {
        UiTheme.SILVER -> {
            EngravedTitleWithClose(text = text, onClose = onClose, fontSize = fontSize, modifier = modifier)
        }
        UiTheme.GLASS -> {
            Box(modifier = modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                // Equal 44 dp padding on both sides keeps the text centred across the full width.
                // It also stops the text from running under the close button aligned at the end.
                Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 44.dp), contentAlignment = Alignment.Center) {
                    ThemedOutlinedText(text = text, textColor = ThemeFontColor.color, fontSize = fontSize, fontWeight = FontWeight.Bold)
                }
                // Aligned to CenterEnd inside the outer Box, so it overlays the padded title row.
                LiquidGlassCloseButton(onClick = onClose, modifier = Modifier.align(Alignment.CenterEnd))
            }
        }
    }
}

/** 主题化对话框容器。所有主题均使用 GlassDialog。 */
@Composable
fun ThemedDialog(
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    AppThemeState.revision
    // The theme is not consulted here; every theme gets GlassDialog with content passed through
    // unchanged.
    GlassDialog(onDismiss = onDismiss) { content() }
}
