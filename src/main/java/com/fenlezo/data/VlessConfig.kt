/*
 * Holds the connection parameters for one VLESS endpoint; flow, name and expiresAt may be null.
 */
package com.fenlezo.data

data class VlessConfig(
    val uuid: String,
    val address: String,
    val port: Int,
    val encryption: String,
    val flow: String?,
    val security: String,
    val type: String,
    val sni: String,
    val fp: String,
    val alpn: String,
    val name: String? = null,
    val expiresAt: Long? = null
)
