package com.fenlezo.ui.screens

import androidx.compose.runtime.Composer

/** Передаёт сохранённые аргументы в [onboardingArrow]. */

class OnboardingArrowLambda(
    val color: Long,
    val strokeWidth: Float,
    val direction: ArrowDirection,
    val size: Float,
    val changed: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Color, stroke width, direction, size and changed are forwarded unchanged, with the composer
     * and flags last.
     */
    operator override fun invoke(composer: Composer, flags: Int) {
        onboardingArrow(color, strokeWidth, direction, size, changed, composer, flags)
    }
}
