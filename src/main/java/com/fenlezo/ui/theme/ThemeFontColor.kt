/*
 * Keeps the app's font color as Compose state and stores it in the "sdg_ui_prefs"
 * SharedPreferences, along with a flag that marks whether the user chose it. load restores the
 * color at startup. setColor and reset write both keys and then call AppThemeState.bump().
 * onThemeChanged switches to the new theme's default only when no custom color is set. A fully
 * transparent color counts as unset: the getter substitutes the current theme's default, and load
 * discards a stored transparent value.
 */
package com.fenlezo.ui.theme

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

object ThemeFontColor {

    // Значения ARGB (0xAARRGGBB).
    val PALETTE: List<Pair<String, Color>> = listOf(
        "Зелёный" to Color(0xFF00FF00),
        "Серый" to Color(0xFF2A2F36),
        "Белый" to Color(0xFFFFFFFF),
        "Чёрный" to Color(0xFF000000),
        "Золотой" to Color(0xFFFFC107),
        "Янтарный" to Color(0xFFFFB300),
        "Красный" to Color(0xFFFF3B30),
        "Малиновый" to Color(0xFFE91E63),
        "Розовый" to Color(0xFFFF69B4),
        "Фиолетовый" to Color(0xFFB388FF),
        "Синий" to Color(0xFF2962FF),
        "Голубой" to Color(0xFF33C1FF),
        "Небесный" to Color(0xFF00B0FF),
        "Бирюзовый" to Color(0xFF00E5C3),
        "Изумрудный" to Color(0xFF00BFA5),
        "Лайм" to Color(0xFFB6FF00),
        "Салатовый" to Color(0xFF8BC34A),
        "Оранжевый" to Color(0xFFFF8A00),
        "Коралловый" to Color(0xFFFF7043),
        "Жёлтый" to Color(0xFFFFEB3B),
        "Лавандовый" to Color(0xFFB39DDB),
        "Сливочный" to Color(0xFFFFF3E0),
        "Персиковый" to Color(0xFFFFB07C),
        "Серебряный" to Color(0xFFC0C0C0)
    )

    val GLASS_DEFAULT = Color(0xFF00FF00)
    val SILVER_DEFAULT = Color(0xFF2A2F36)

    /**
     * Starts as SILVER_DEFAULT until load runs; as snapshot state, composables reading color
     * recompose when it changes.
     */
    private var colorState by mutableStateOf<Color>(SILVER_DEFAULT)
    /**
     * Decides whether onThemeChanged may overwrite the color; only load, setColor and reset change
     * it.
     */
    private var custom by mutableStateOf(false)

    // Полностью прозрачный цвет считается неустановленным — берём цвет темы по умолчанию.
    var color: Color
        get() = if (colorState.alpha == 0f) defaultFor(AppThemeState.theme) else colorState
        /**
         * Private setter: only this object's methods change the color.
         */
        private set(value) {
            colorState = value
        }

    fun load(context: Context, theme: UiTheme) {
        val sp = context.getSharedPreferences("sdg_ui_prefs", Context.MODE_PRIVATE)
        custom = sp.getBoolean("sdg_font_color_custom", false)
        if (custom) {
            // If the flag is true but the color key is missing, the theme default is used as the
            // fallback.
            val argb = sp.getInt("sdg_font_color", defaultFor(theme).toArgb())
            val loaded = Color(argb)
            // An ARGB such as 0x0000FF00 has alpha 0, so the text would be invisible; the stored
            // value is removed and the flag is cleared.
            if (loaded.alpha == 0f) {
                // Сохранён полностью прозрачный цвет — возвращаемся к default.
                custom = false
                color = defaultFor(theme)
                sp.edit()
                    .remove("sdg_font_color")
                    .putBoolean("sdg_font_color_custom", false)
                    .apply()
            } else {
                color = loaded
            }
        } else {
            color = defaultFor(theme)
        }
    }

    /**
     * GLASS maps to GLASS_DEFAULT; every other theme, currently only SILVER, maps to
     * SILVER_DEFAULT.
     */
    fun defaultFor(theme: UiTheme): Color =
        if (theme == UiTheme.GLASS) GLASS_DEFAULT else SILVER_DEFAULT

    /**
     * No alpha check is done here, so a transparent color is saved as custom and only cleared by
     * the next load.
     */
    fun setColor(context: Context, c: Color) {
        color = c
        custom = true
        val sp = context.getSharedPreferences("sdg_ui_prefs", Context.MODE_PRIVATE)
        sp.edit()
            .putInt("sdg_font_color", c.toArgb())
            .putBoolean("sdg_font_color_custom", true)
            .apply()
        AppThemeState.bump()
    }

    fun reset(context: Context, theme: UiTheme) {
        color = defaultFor(theme)
        custom = false
        val sp = context.getSharedPreferences("sdg_ui_prefs", Context.MODE_PRIVATE)
        sp.edit()
            .remove("sdg_font_color")
            .putBoolean("sdg_font_color_custom", false)
            .apply()
        AppThemeState.bump()
    }

    fun onThemeChanged(context: Context, theme: UiTheme) {
        // A custom color survives a theme switch; only default colors follow the theme.
        if (!custom) {
            color = defaultFor(theme)
        }
    }
}
