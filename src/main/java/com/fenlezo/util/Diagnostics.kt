package com.fenlezo.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.fenlezo.data.KeyStorage
import com.fenlezo.data.SplitTunnelConfig
import com.fenlezo.vpn.XrayVpnService

/**
 * Diagnostic report written into AppLogCollector; LogsDialog copies the log right after. It only
 * reads local state and system services, so it does no network I/O on the caller's thread.
 */
object Diagnostics {

    private const val TAG = "Diag"

    fun run(context: Context) {
        AppLogCollector.init(context)
        AppLogCollector.i(TAG, "=== ДИАГНОСТИКА ===")
        AppLogCollector.logEnvironment(context)

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork
        val caps = network?.let { cm.getNetworkCapabilities(it) }
        val transports = listOf(
            NetworkCapabilities.TRANSPORT_WIFI to "Wi-Fi",
            NetworkCapabilities.TRANSPORT_CELLULAR to "моб. сеть",
            NetworkCapabilities.TRANSPORT_ETHERNET to "Ethernet",
            NetworkCapabilities.TRANSPORT_VPN to "VPN"
        ).filter { caps?.hasTransport(it.first) == true }.joinToString { it.second }
        AppLogCollector.i(TAG, "Сеть: ${if (network == null) "нет" else transports.ifEmpty { "другая" }}, " +
            "интернет=${caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true}, " +
            "проверена=${caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true}")
        val dns = network?.let { cm.getLinkProperties(it) }?.dnsServers?.joinToString { it.hostAddress ?: "" }
        AppLogCollector.i(TAG, "DNS: ${dns?.ifEmpty { null } ?: "нет"}")

        val service = XrayVpnService.instance
        AppLogCollector.i(TAG, "VPN: служба=${if (service != null) "запущена" else "нет"}, ядро=${if (service?.isVpnRunning() == true) "работает" else "остановлено"}")

        val keys = KeyStorage.all(context)
        AppLogCollector.i(TAG, "Ключи: ${keys.size}, активный: ${KeyStorage.active(context)?.name ?: "нет"}")

        val creatorRouting = context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
            .getBoolean("creator_routing", true)
        AppLogCollector.i(TAG, "Маршрутизация: ${if (creatorRouting) "RU напрямую" else "весь трафик через VPN"}")
        AppLogCollector.i(TAG, "Приложения через VPN: ${SplitTunnelConfig.getVpnApps(context).size}, " +
            "правил по приложениям: ${SplitTunnelConfig.getAllRoutes(context).size}")
        AppLogCollector.i(TAG, "=== КОНЕЦ ДИАГНОСТИКИ ===")
    }
}
