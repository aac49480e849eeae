package com.fenlezo.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.fenlezo.ui.payment.PaymentResult

/** Передаёт результат оплаты и сохранённое состояние экрана в [handlePaymentResult]. */

class PaymentResultHandlerLambda(
    val context: Context,
    val checkTrigger: MutableState<Any?>,
    val showStatusDialog: MutableState<Any?>,
    val returnUrl: String,
    val statusDialogMessage: MutableState<Any?>,
    val isDisposed: MutableState<Any?>,
    val isProcessing: MutableState<Any?>,
    val isCheckPending: MutableState<Any?>,
) : Function1<PaymentResult, Unit> {
    /**
     * Each state holder is forwarded as MutableState<Any?>. The payment result goes last, after
     * the captured screen state.
     */
    operator override fun invoke(result: PaymentResult) {
        handlePaymentResult(
            context,
            checkTrigger,
            showStatusDialog,
            returnUrl,
            statusDialogMessage,
            isDisposed,
            isProcessing,
            isCheckPending,
            result
        )
    }
}
