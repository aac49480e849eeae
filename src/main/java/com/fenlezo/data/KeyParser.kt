package com.fenlezo.data

import android.net.Uri

object KeyParser {
    fun parse(vlessLink: String): VlessConfig? {
        if (!vlessLink.startsWith("vless://")) return null

        val uri = Uri.parse(vlessLink)
        val uuid = uri.userInfo ?: return null
        val address = uri.host ?: return null
        // Uri reports -1 for a link without a port, so such a link gets 443.
        val port = uri.port.takeIf { it > 0 } ?: 443

        val sni = uri.getQueryParameter("sni") ?: address
        // Only flow treats an empty value as absent; for the other parameters, a present but empty
        // value stays an empty string.
        val flow = uri.getQueryParameter("flow")?.takeIf { it.isNotEmpty() }
        val security = uri.getQueryParameter("security") ?: "tls"
        val type = uri.getQueryParameter("type") ?: "tcp"
        val fp = uri.getQueryParameter("fp") ?: "chrome"
        val alpn = uri.getQueryParameter("alpn") ?: "http/1.1"
        val encryption = uri.getQueryParameter("encryption") ?: "none"
        // Expiry is kept only when it parses as a positive number.
        val expiresAt = uri.getQueryParameter("exp")?.toLongOrNull()?.takeIf { it > 0 }

        val fragment = uri.encodedFragment?.takeIf { it.isNotEmpty() }
        // The fragment is percent-decoded once to give a readable server name; empty means none.
        val serverName = fragment?.let { Uri.decode(it) }

        return VlessConfig(uuid, address, port, encryption, flow, security, type, sni, fp, alpn, serverName, expiresAt)
    }
}
