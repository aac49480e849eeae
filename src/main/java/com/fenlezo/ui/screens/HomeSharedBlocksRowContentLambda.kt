package com.fenlezo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composer

/** Передаёт сохранённые аргументы в [homeSharedBlocksRowContent]. */

class HomeSharedBlocksRowContentLambda(
    val spacing: Float,
    val horizontalArrangement: Arrangement.Horizontal,
    val enabled: Boolean,
    val onFirstClick: () -> Unit,
    val onSecondClick: () -> Unit,
    val onThirdClick: () -> Unit,
    val onFourthClick: () -> Unit,
    val changed: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The four click handlers share one type. If the constructor order and this call disagree, the
     * code still compiles but wires buttons to the wrong actions.
     */
    operator override fun invoke(composer: Composer, flags: Int) {
        homeSharedBlocksRowContent(
            spacing,
            horizontalArrangement,
            enabled,
            onFirstClick,
            onSecondClick,
            onThirdClick,
            onFourthClick,
            changed,
            composer,
            flags
        )
    }
}
