package com.fenlezo.ui.theme

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * مسؤول عن تخزين الثيم واستعادته عند إعادة تشغيل التطبيق
 * يستخدم SharedPreferences مباشرة عبر Context
 *
 * كيفية الاستخدام:
 * 1. حمّل الثيم عند بدء التطبيق
 *    AppThemeState.load(context)
 *
 * 2. غيّر الثيم وقت التشغيل
 *    AppThemeState.setTheme(context, newTheme)
 *
 * 3. راقب تغييرات الثيم في الـ UI
 *    val theme = AppThemeState.theme
 */

object AppThemeState {

    // ════════════════════════════════════════════════════
    // الحالة الداخلية — Composition-aware state holders.
    // كتابة إلى هذه القيم تُشعر أي composable استخدم الثيم
    // بإعادة الرسم تلقائياً.
    // ════════════════════════════════════════════════════
    private val themeState: MutableState<UiTheme> = mutableStateOf(UiTheme.SILVER)

    /** تحديث الثيم الحالي (داخلي — استخدم setTheme الخارجية). */
    private fun setTheme(theme: UiTheme) { themeState.value = theme }

    /** الثيم الحالي — أي composable يقرأ هذا سيُعاد رسمه عند التغيير. */
    val theme: UiTheme get() = themeState.value

    /** مُشغل إعادة الرسم (count يزيد عند كل تغيير ثيم). */
    private val revisionState: MutableIntState = mutableIntStateOf(0)

    /**
     * Writes go through a snapshot state, so any composable that read revision recomposes when it
     * changes.
     */
    private fun setRevision(revision: Int) { revisionState.intValue = revision }

    /**
     * Reading this inside a composable subscribes it, so bump() forces a redraw even when the
     * theme value itself is unchanged.
     */
    val revision: Int get() = revisionState.intValue

    /** أضفّ revision++ عند Compose لإعادة رسم الـ composables بعد تغيير الثيم. */
    fun bump() { setRevision(revision + 1) }

    /**
     * Both load and setTheme must use this same file name, or a saved theme is never read back.
     */
    private const val PREFS = "sdg_ui_prefs"
    /**
     * Changing this key makes previously saved themes unreadable, and load falls back to SILVER.
     */
    private const val KEY_THEME = "sdg_theme"

    /**
     * تحميل الثيم المحفوظ من SharedPreferences
     * يُستدعى مرة واحدة عند بدء التطبيق
     */
    fun load(context: Context) {
        // MODE_PRIVATE keeps the file readable by this app only.
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // When no theme has been saved yet, the SILVER id is passed to UiTheme.from.
        setTheme(UiTheme.from(prefs.getString(KEY_THEME, UiTheme.SILVER.id)))
        // حمّل لون الخط الخاص بالثيم الحالي ليعكس الحفظ بعد إعادة التشغيل
        ThemeFontColor.load(context, theme)
        // أضفّ إعادة رسم وهمية لإجبار composable(s) القراءة الأولية على إعادة التحميل
        bump()
    }

    /**
     * تغيير الثيم وحفظه في SharedPreferences
     */
    fun setTheme(context: Context, newTheme: UiTheme) {
        // The in-memory state is updated first, so the UI changes before the write reaches disk.
        setTheme(newTheme)
        // apply() writes asynchronously and does not report a failure.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_THEME, newTheme.id).apply()
        // This runs after the state update, so font colour logic receives the new theme.
        ThemeFontColor.onThemeChanged(context, newTheme)
        // إشعار الـ composables بالتغيير
        bump()
    }
}

/**
 * نص بإطار/تظليل محسَّن لكل الثيمات.
 * يطبع النص ثلاث مرات (أسود خلف + أبيض، بإزاحة 1dp، ثم النص الرئيسي فوقهما)
 * لإعطائه حدوداً بيضاء وسوداء في آنٍ واحد — مقروء فوق أي تدرّج.
 */
@Composable
fun ThemedOutlinedText(
    text: String,
    modifier: Modifier = Modifier,
    textColor: Color = ThemeFontColor.color,
    fontSize: TextUnit = 12.sp,
    fontWeight: FontWeight = FontWeight.Medium,
    maxLines: Int = 1
) {
    // Box draws children in order, so later layers sit on top: black at +1dp, white at -1dp, then
    // the main text unshifted, giving a 2dp diagonal spread between the outlines.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // طبقة سوداء للحد الخارجي
        Text(
            text = text,
            modifier = Modifier.offset(x = 1.dp, y = 1.dp),
            color = Color.Black,
            fontSize = fontSize,
            fontWeight = fontWeight,
            textAlign = TextAlign.Center,
            maxLines = maxLines
        )
        // طبقة بيضاء للحد الداخلي
        Text(
            text = text,
            modifier = Modifier.offset(x = (-1).dp, y = (-1).dp),
            color = Color.White,
            fontSize = fontSize,
            fontWeight = fontWeight,
            textAlign = TextAlign.Center,
            maxLines = maxLines
        )
        // الطبقة الرئيسية بلون الثيم
        Text(
            text = text,
            color = textColor,
            fontSize = fontSize,
            fontWeight = fontWeight,
            textAlign = TextAlign.Center,
            maxLines = maxLines
        )
    }
}
