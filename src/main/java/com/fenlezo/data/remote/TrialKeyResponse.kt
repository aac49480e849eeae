/*
 * Trial key reply from the server; link or error may be null.
 */
package com.fenlezo.data.remote

data class TrialKeyResponse(
    val success: Boolean,
    val link: String? = null,
    val error: String? = null
)
