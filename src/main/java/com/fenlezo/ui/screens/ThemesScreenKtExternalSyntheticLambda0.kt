package com.fenlezo.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Повторный вызов элемента экрана тем при рекомпозиции с сохранёнными аргументами. */
class ThemesScreenKtExternalSyntheticLambda0(
    private val text: String,
    private val value: Long,
    private val flag: Boolean,
    private val onClick: Function0<Unit>,
    private val number: Int,
    private val modifier: Modifier,
    private val changed: Int,
    private val defaultFlags: Int,
) : (Composer, Int) -> Any? {
    /**
     * All captured arguments are passed unchanged, together with the composer and force flags, so
     * that the restarted call matches the original one.
     */
    override fun invoke(composer: Composer, force: Int): Any? =
        themesScreenItemRestart(text, value, flag, onClick, number, modifier, changed, defaultFlags, composer, force)
}
