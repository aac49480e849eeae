/*
 * Checks the rules the VPN depends on without a full connection. It tests what XrayConfig.build
 * puts into the config for a parsed VLESS key with and without creator routing. It also tests that
 * a key with no server, or a malformed link, makes a CONNECT end disconnected with an error log.
 * It uses VpnHost, as the job tests do, for consent, network and service.
 */
package com.fenlezo.vpn

import android.content.Context
import android.content.Intent
import com.fenlezo.data.KeyParser
import com.fenlezo.stubs.ShadowUidTrafficStats
import com.fenlezo.stubs.ShadowVpnServiceBuilder
import com.fenlezo.ui.viewmodel.VpnViewModel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the VPN jobs rest on: the Xray config's routing and a key that cannot connect. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, ShadowUidTrafficStats::class])
class VpnRulesTest {
    private val host = VpnHost()
    private val ctx = host.ctx

    @After fun tearDown() = host.close()

    @Test
    fun configCarriesRoutingRulesOnlyWithCreatorRouting() {
        // The port 8443 and the flow in this link are expected back in the proxy's vnext entry
        // below.
        val key = KeyParser.parse("vless://${VpnHost.UUID}@r.example.org:8443?security=tls&flow=xtls-rprx-vision#R")!!
        val with = JSONObject(XrayConfig.build(key, true))
        val without = JSONObject(XrayConfig.build(key, false))
        assertEquals(RoutingConfig.getRules().toString(), with.getJSONObject("routing").toString())
        assertFalse(without.has("routing"))

        val outbounds = without.getJSONArray("outbounds")
        // Outbounds must come in this order, with the proxy first.
        assertEquals(listOf("proxy", "direct", "block"), (0 until outbounds.length()).map { outbounds.getJSONObject(it).getString("tag") })
        val server = outbounds.getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals(8443, server.getInt("port"))
        assertEquals("xtls-rprx-vision", server.getJSONArray("users").getJSONObject(0).getString("flow"))
        val socks = without.getJSONArray("inbounds").getJSONObject(0)
        assertEquals("127.0.0.1:10808", "${socks.getString("listen")}:${socks.getInt("port")}")
        assertTrue(socks.getJSONObject("settings").getBoolean("udp"))

        // No flag passed: the saved choice, on when never saved.
        assertTrue(JSONObject(XrayConfig.build(ctx, key)).has("routing"))
        // Once false is saved, the context overload must leave routing out.
        ctx.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE).edit().putBoolean("creator_routing", false).commit()
        assertFalse(JSONObject(XrayConfig.build(ctx, key)).has("routing"))
    }

    @Test
    fun keyWithNoServerOrBadLinkEndsDisconnected() {
        // The first link has an empty host and the second has a single slash after the scheme.
        // Each one goes through a CONNECT start straight on the service and must end with "⏹ VPN
        // ОТКЛЮЧЕН", no running VPN, and a log line starting with "❌".
        for (key in listOf("vless://${VpnHost.UUID}@:443?security=tls#NoServer", "vless:/${VpnHost.UUID}")) {
            // storeKey clears "vpn_keys" first, so each pass holds only the one key being tried.
            host.storeKey("", key)
            val vm = VpnViewModel().apply { init(ctx) }
            host.start(Intent(ctx, XrayVpnService::class.java).setAction("CONNECT"))
            host.waitUntil("disconnected for $key") { "⏹ VPN ОТКЛЮЧЕН" in vm.logs }
            assertFalse(host.running())
            assertTrue(vm.logs.any { it.startsWith("❌") })
        }
    }
}
