package com.fenlezo.vpn

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.fenlezo.data.KeyStorage
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

/**
 * What the VPN tests share: a stored key, VPN consent granted, a Wi-Fi default network with
 * internet, and the one XrayVpnService instance that runs the service starts the app asks for
 * (Robolectric only records startService / startForegroundService).
 */
class VpnHost {
    val ctx: Application = ApplicationProvider.getApplicationContext()
    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var service: ServiceController<XrayVpnService>? = null
    private var startId = 0

    init {
        ShadowVpnService.setPrepareResult(null)
        setCaps(cm.activeNetwork!!, NetworkCapabilities.TRANSPORT_WIFI)
    }

    fun storeKey(server: String, key: String = "vless://$UUID@$server:443?security=tls&sni=$server&type=tcp#Test") {
        ctx.getSharedPreferences("vpn_keys", Context.MODE_PRIVATE).edit().clear().commit()
        KeyStorage.add(ctx, "Test", key)
    }

    fun setCaps(network: Network, transport: Int): NetworkCapabilities {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        return caps
    }

    /** Runs the next service start the app asked for; returns its intent. */
    fun runNextStart(): Intent {
        val intent = shadowOf(ctx).nextStartedService ?: throw AssertionError("no service start was asked for")
        start(intent)
        return intent
    }

    fun start(intent: Intent) {
        val controller = service ?: Robolectric.buildService(XrayVpnService::class.java, intent).create()
        service = controller
        controller.withIntent(intent).startCommand(0, ++startId)
    }

    fun running(): Boolean = XrayVpnService.instance?.isVpnRunning() == true

    /** The service announced "connected" (it does so once the core has come up). */
    fun connectedAnnounced(): Boolean =
        shadowOf(ctx).broadcastIntents.any { it.action == XrayVpnService.ACTION_CONNECTED }

    fun waitUntil(what: String, timeoutMs: Long = 40_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    fun close() {
        service?.destroy()
    }

    companion object {
        const val UUID = "0b6f5a36-1d2e-4c55-9a7e-3f1d2c3b4a59"
    }
}
