package com.fenlezo.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Передаёт сохранённые аргументы в [homeSharedBlocksFrame]. */

class HomeSharedBlocksFrameLambda(
    val modifier: Modifier,
    val elevation: Float,
    val enabled: Boolean,
    val onFirstClick: () -> Unit,
    val onSecondClick: () -> Unit,
    val onThirdClick: () -> Unit,
    val onFourthClick: () -> Unit,
    val count: Int,
    val changed: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Fields are forwarded in declaration order, followed by the composer and flags. The four
     * click handlers share one type, so reordering them only here still compiles but silently
     * swaps their actions.
     */
    operator override fun invoke(composer: Composer, flags: Int) {
        homeSharedBlocksFrame(
            modifier,
            elevation,
            enabled,
            onFirstClick,
            onSecondClick,
            onThirdClick,
            onFourthClick,
            count,
            changed,
            composer,
            flags
        )
    }
}
