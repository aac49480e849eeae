/*
 * Payment check reply; link and message may be absent.
 */
package com.fenlezo.data.remote

data class PaymentStatusResponse(
    val status: String,
    val link: String? = null,
    val message: String? = null
)
