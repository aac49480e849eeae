/*
 * Builds the scrollable "Темы" screen over the app background, where the user picks a UI theme,
 * picks a font colour from a palette, resets that colour, or opens the background screen. Taps go
 * straight to AppThemeState.setTheme, ThemeFontColor.setColor and ThemeFontColor.reset with the
 * current context. The check marks come from comparing each entry with the current
 * AppThemeState.theme and ThemeFontColor.color during composition. ThemesPaletteItem draws one
 * swatch and reports taps through its callback.
 */
package com.fenlezo.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlezo.ui.components.AppBackgroundImage
import com.fenlezo.ui.components.EngravedText
import com.fenlezo.ui.components.ThemedButton
import com.fenlezo.ui.components.ThemedTitleWithClose
import com.fenlezo.ui.theme.AppThemeState
import com.fenlezo.ui.theme.ThemeFontColor
import com.fenlezo.ui.theme.UiTheme
import com.fenlezo.ui.theme.rememberUiScale

/**
 * Экран «Темы»: выбор темы оформления, цвета шрифта и переход к настройкам фона.
 */
@Composable
fun ThemesScreen(onBack: () -> Unit, onOpenBackground: () -> Unit) {
    val uiScale = rememberUiScale()
    // The context is captured here because the click lambdas below run outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    // Read only to subscribe to theme and font colour changes.
    AppThemeState.revision

    // System back and the title's close button both call onBack, so the screen has a single exit
    // path.
    BackHandler(onBack = onBack)

    Box(modifier = Modifier.fillMaxSize()) {
        AppBackgroundImage(modifier = Modifier.fillMaxSize())

        // verticalScroll comes after the insets and padding, so those stay fixed at the edges
        // while only the content inside them scrolls.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = (16f * uiScale).dp, vertical = (12f * uiScale).dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ThemedTitleWithClose(
                "Темы",
                onBack,
                20f.sp,
                Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
            )

            Spacer(Modifier.height(10.dp))

            // Тема оформления: отмеченная галочкой — текущая
            EngravedText("Тема оформления", fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))
            // There is one button per UiTheme entry, in declaration order.
            UiTheme.entries.forEach { theme ->
                ThemedButton(
                    (if (theme == AppThemeState.theme) "✓  " else "") + theme.label,
                    { AppThemeState.setTheme(context, theme) }
                )
                Spacer(Modifier.height(5.dp))
            }

            Spacer(Modifier.height(10.dp))

            // Цвет шрифта: палитра по четыре в ряд
            EngravedText("Цвет шрифта", fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))
            // chunked(4) leaves a shorter last row when the palette size is not a multiple of
            // four. For example, 10 colours give rows of 4, 4 and 2, and with weight(1f) each of
            // the last two items takes half the row width.
            ThemeFontColor.PALETTE.chunked(4).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // An item counts as selected by colour equality, so every palette entry equal
                    // to the current colour shows the mark.
                    row.forEach { (label, colour) ->
                        ThemesPaletteItem(
                            label,
                            colour,
                            colour == ThemeFontColor.color,
                            { ThemeFontColor.setColor(context, colour) },
                            Modifier.weight(1f)
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
            }

            Spacer(Modifier.height(5.dp))
            // Reset is given the active theme, so the colour it restores depends on which theme is
            // current.
            ThemedButton("Сбросить цвет", { ThemeFontColor.reset(context, AppThemeState.theme) })

            Spacer(Modifier.height(5.dp))
            ThemedButton("Фон приложения", { onOpenBackground() })

            // The bottom gap scales with uiScale. For example, it is 61 dp at scale 1 and about 76
            // dp at 1.25.
            Spacer(Modifier.height(61f.dp * uiScale))
        }
    }
}

/** Один цвет палитры: кружок цвета и подпись; у выбранного — галочка. */
@Composable
private fun ThemesPaletteItem(
    label: String,
    colour: Color,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // clickable comes before padding, so the 4 dp padding lies inside the tap target, and the
    // whole swatch-and-label column responds to taps.
    Column(
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // clip comes before background, so the fill is a circle. The translucent dark border gives
        // the swatch an edge even when its colour is close to the backdrop.
        Box(
            Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(colour)
                .border(1.dp, Color(0x66000000), CircleShape)
        )
        EngravedText((if (selected) "✓ " else "") + label, fontSize = 9.sp)
    }
}
