package com.fenlezo.ui.payment

/** Resultado de um pagamento. */
sealed class PaymentResult {
    /** Pagamento confirmado. */
    data class Success(val key: String, val code: String, val name: String = "") : PaymentResult()
    /** Tempo de espera esgotado. */
    object Timeout : PaymentResult()
    /** Erro de transação. */
    data class Error(val message: String) : PaymentResult()
}
