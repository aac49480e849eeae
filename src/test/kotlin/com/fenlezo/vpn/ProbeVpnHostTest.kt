package com.fenlezo.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.VpnService
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(shadows = [com.fenlezo.stubs.ShadowVpnServiceBuilder::class, com.fenlezo.stubs.ShadowUidTrafficStats::class])
class ProbeVpnHostTest {
    @Test
    fun probe() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        ShadowVpnService.setPrepareResult(null)
        val svc = Robolectric.buildService(XrayVpnService::class.java).get()
        println("PROBE traffic " + android.net.TrafficStats.getUidRxBytes(1) + " " + android.net.TrafficStats.getTotalRxBytes())
        val b = svc.Builder().setSession("x").setMtu(1500).addAddress("10.0.0.2", 32).addRoute("0.0.0.0", 0).addDnsServer("1.1.1.1")
        try { b.addDisallowedApplication(ctx.packageName); println("PROBE disallow ok") } catch (e: Throwable) { println("PROBE disallow: $e") }
        try { val pfd = b.establish(); println("PROBE establish: " + pfd + " fd=" + pfd?.fd) } catch (e: Throwable) { println("PROBE establish threw: $e") }
        for (k in listOf("vless://uuid@:443?security=tls#x", "vless://uuid@/#x", "vless://uuid@?a=b")) {
            val u = android.net.Uri.parse(k); println("PROBE uri $k host=[${u.host}] user=${u.userInfo}")
        }
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val n = cm.activeNetwork
        println("PROBE active=$n caps=${n?.let { cm.getNetworkCapabilities(it) }} all=${cm.allNetworks.toList()}")
    }
}
