package com.fenlezo.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Передаёт сохранённые аргументы в [paymentLabel]. */

class PaymentLabelLambda(
    val text: String,
    val textColor: Long,
    val backgroundColor: Long,
    val borderColor: Long,
    val enabled: Boolean,
    val disabledColor: Long,
    val weight: Float?,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * weight may be null and is forwarded as it is. changed and changed1 keep their order.
     */
    operator override fun invoke(composer: Composer, flags: Int) {
        paymentLabel(
            text,
            textColor,
            backgroundColor,
            borderColor,
            enabled,
            disabledColor,
            weight,
            modifier,
            changed,
            changed1,
            composer,
            flags
        )
    }
}
