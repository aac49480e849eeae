package com.fenlezo.ui.screens

import androidx.compose.runtime.Composer

import com.fenlezo.model.Tariff

/** Передаёт сохранённые аргументы в [paymentOption]. */

class PaymentOptionLambda(
    val tariff: Tariff,
    val selected: Boolean,
    val width: Float,
    val height: Float,
    val cornerRadius: Float,
    val enabled: Boolean,
    val onSelect: () -> Unit,
    val onDetails: () -> Unit,
    val changed: Int,
    val changed1: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * changed and changed1 are two separate Ints passed through as they are. Their order must
     * match the callee's parameters.
     */
    operator override fun invoke(composer: Composer, flags: Int) {
        paymentOption(
            tariff,
            selected,
            width,
            height,
            cornerRadius,
            enabled,
            onSelect,
            onDetails,
            changed,
            changed1,
            composer,
            flags
        )
    }
}
