package com.fenlezo.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.fenlezo.ui.payment.PaymentViewModel

/** При уходе из композиции помечает экран закрытым и отменяет проверку оплаты. */
@Suppress("FunctionName")
fun PaymentDisposeEffect(
    viewModel: PaymentViewModel,
    isDisposed: MutableState<Boolean>,
): DisposableEffectResult {
    return object : DisposableEffectResult {
        override fun dispose() {
            // The screen is marked disposed before the check is cancelled, so anything reading the
            // flag already sees it closed.
            isDisposed.value = true
            viewModel.cancelCheck()
        }
    }
}
