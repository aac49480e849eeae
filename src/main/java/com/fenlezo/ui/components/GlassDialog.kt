package com.fenlezo.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.fenlezo.ui.theme.AppThemeState
import com.fenlezo.ui.theme.ThemeFontColor
import com.fenlezo.ui.theme.UiTheme

/**
 * Modal frame of every dialog: back and a tap outside dismiss it. While it is shown,
 * TvCursor.dialogOpen is set, so the TV cursor leaves the keys to the dialog.
 */
@Composable
fun GlassDialog(
    onDismiss: () -> Unit,
    isLandscape: Boolean = false,
    content: @Composable () -> Unit,
) {
    DisposableEffect(Unit) {
        TvCursor.dialogOpen = true
        onDispose { TvCursor.dialogOpen = false }
    }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            // In landscape the content sizes itself against the whole window.
            usePlatformDefaultWidth = !isLandscape,
        ),
    ) {
        // Read the theme revision so the frame recomposes on theme changes.
        AppThemeState.revision
        val glass = AppThemeState.theme == UiTheme.GLASS
        val shape = RoundedCornerShape(20.dp)
        Box(
            Modifier
                .clip(shape)
                .border(
                    1.dp,
                    if (glass) ThemeFontColor.color.copy(alpha = 0.75f) else SilverBorder.copy(alpha = 0.7f),
                    shape,
                )
                .drawBehind {
                    if (glass) {
                        drawRect(brush = Brush.verticalGradient(GlassPanelColors, 0f, size.height))
                    } else {
                        drawRect(brush = Brush.linearGradient(silverColors, Offset(0f, 0f), Offset(size.width, size.height)))
                        drawRect(brush = Brush.verticalGradient(listOf(Color(0x55FFFFFF), Color(0x00FFFFFF), Color(0x22000000)), 0f, size.height))
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
    }
}
