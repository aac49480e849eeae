package com.fenlezo.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Watches the default network for XrayVpnService: a switch to another network, its loss and its
 * return. The app's own VPN network is ignored, so bringing the tunnel up is not seen as a switch.
 */
class NetworkMonitor(context: Context) {

    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    var onLog: ((String) -> Unit)? = null
    /** Old type (null when none was known), new type, the new network. */
    var onNetworkChanged: ((String?, String, Network) -> Unit)? = null
    var onNetworkLost: (() -> Unit)? = null
    var onNetworkRestored: ((String) -> Unit)? = null

    @Volatile private var currentNetwork: Network? = null
    @Volatile private var currentType: String? = null
    @Volatile private var isLost = false
    private var callback: ConnectivityManager.NetworkCallback? = null

    fun start() {
        if (callback != null) return
        currentNetwork = cm.activeNetwork
        currentType = currentNetwork?.let { n -> cm.getNetworkCapabilities(n)?.let { typeOf(it) } }
        isLost = false
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return
                val type = typeOf(caps)
                val oldNetwork = currentNetwork
                val oldType = currentType
                currentNetwork = network
                currentType = type
                if (isLost) {
                    isLost = false
                    onLog?.invoke("🌐 Сеть восстановлена: $type")
                    onNetworkRestored?.invoke(type)
                } else if (oldNetwork != null && (oldNetwork != network || oldType != type)) {
                    onLog?.invoke("🔀 Смена сети: ${oldType ?: "unknown"} → $type")
                    onNetworkChanged?.invoke(oldType, type, network)
                }
            }

            override fun onLost(network: Network) {
                if (network != currentNetwork) return
                currentNetwork = null
                isLost = true
                onLog?.invoke("⚠️ Сеть потеряна: $currentType")
                onNetworkLost?.invoke()
            }
        }
        try {
            cm.registerDefaultNetworkCallback(cb)
            callback = cb
        } catch (e: Exception) {
            onLog?.invoke("⚠️ Мониторинг сети недоступен: ${e.message}")
        }
    }

    fun stop() {
        val cb = callback ?: return
        callback = null
        try { cm.unregisterNetworkCallback(cb) } catch (_: Exception) {}
    }

    /** The underlying (non-VPN) default network offers internet. */
    fun hasInternet(): Boolean {
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) } ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun currentNetworkType(): String {
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) } ?: return "нет сети"
        return typeOf(caps)
    }

    private fun typeOf(caps: NetworkCapabilities): String = when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobile"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
        else -> "Other"
    }
}
