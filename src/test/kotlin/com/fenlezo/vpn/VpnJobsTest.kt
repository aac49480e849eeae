/*
 * Drives the VPN end to end under Robolectric, with shadows for the VpnService builder and for
 * per-UID traffic counters. The view model, the tile service or the launcher activity asks for a
 * service start; VpnHost runs that start on its XrayVpnService and polls the main looper until a
 * condition holds. Results are read from the view model's logs and state, from Libv2ray.lastConfig
 * for the config given to the core, and from broadcasts, the notification and the tile. Each test
 * stores its own key with a distinct server name so the config can be traced back to it, and
 * tearDown destroys the service.
 */
package com.fenlezo.vpn

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.NetworkCapabilities
import android.os.Looper
import android.service.quicksettings.Tile
import com.fenlezo.service.TileLauncherActivity
import com.fenlezo.service.VpnTileService
import com.fenlezo.stubs.ShadowUidTrafficStats
import com.fenlezo.stubs.ShadowVpnServiceBuilder
import com.fenlezo.ui.viewmodel.VpnViewModel
import java.time.Duration
import libv2ray.Libv2ray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Jobs J7–J12: connect, routing, auto-reconnect, live speed, tile, tile launcher. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, ShadowUidTrafficStats::class])
class VpnJobsTest {
    /**
     * A new VpnHost for each test grants VPN consent and sets a validated Wi-Fi default network
     * before anything starts.
     */
    private val host = VpnHost()
    private val ctx = host.ctx

    @After fun tearDown() = host.close()

    private fun connectFromViewModel(): VpnViewModel {
        // The order matters: the view model only asks for a start, runNextStart runs it on the
        // service, and only after that can isConnected turn true.
        val vm = VpnViewModel().apply { init(ctx) }
        vm.startVpnWithConfig(ctx, vm.getConfigJson(ctx)!!)
        host.runNextStart()
        host.waitUntil("connected") { vm.isConnected.value }
        return vm
    }

    private fun awaitWarmUpEnd(vm: VpnViewModel) {
        host.waitUntil("warm-up over") { vm.logs.toList().any { it.startsWith("🌐 Интернет") } }
        // A 300 ms margin after the internet log line before the test acts on warm-up being over.
        Thread.sleep(300)
    }

    @Test
    fun j7_connectsAndDisconnectsThroughTheService() {
        host.storeKey("j7.example.org")
        val vm = connectFromViewModel()
        // The first outbound is the proxy, and its first vnext address must be the stored key's
        // server.
        val proxy = JSONObject(Libv2ray.lastConfig!!).getJSONArray("outbounds").getJSONObject(0)
        assertEquals("j7.example.org", proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getString("address"))
        assertTrue(host.running())

        // stopVpn also only asks for a service start, so the stop takes effect when runNextStart
        // runs it.
        vm.stopVpn(ctx)
        host.runNextStart()
        host.waitUntil("disconnected") { "⏹ VPN ОТКЛЮЧЕН" in vm.logs }
        assertFalse(host.running())
        assertFalse(vm.isConnected.value)
    }

    @Test
    fun j8_routingChoiceReachesTheCoreOnReconnect() {
        host.storeKey("j8.example.org")
        val vm = VpnViewModel().apply { init(ctx) }
        // Switching routing off before connecting means the first config must have no routing
        // section.
        vm.setCreatorRouting(ctx, false)
        vm.startVpnWithConfig(ctx, vm.getConfigJson(ctx)!!)
        host.runNextStart()
        host.waitUntil("connected") { vm.isConnected.value }
        assertFalse(JSONObject(Libv2ray.lastConfig!!).has("routing"))
        // A reconnect during warm-up is skipped by design, so the change waits for its end.
        awaitWarmUpEnd(vm)

        vm.setCreatorRouting(ctx, true)
        vm.reconnect(ctx)
        // Saving a routing change does not reconnect by itself; reconnect asks for a RECONNECT
        // start, which the test then runs.
        assertEquals("RECONNECT", host.runNextStart().action)
        host.waitUntil("reconnected") { "✅ Авто-реконнект успешен" in vm.logs }
        val rules = JSONObject(Libv2ray.lastConfig!!).getJSONObject("routing").getJSONArray("rules")
        // The new config must carry as many rules as RoutingConfig gives, and the choice must be
        // saved as "creator_routing" in "vpn_prefs".
        assertEquals(RoutingConfig.getRules().getJSONArray("rules").length(), rules.length())
        assertTrue(ctx.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE).getBoolean("creator_routing", false))
    }

    @Test
    fun j9_networkChangeReconnects() {
        host.storeKey("j9.example.org")
        val vm = connectFromViewModel()
        // Warm-up ends just after start; a switch during it is ignored by design.
        awaitWarmUpEnd(vm)
        // A repeated connect while the tunnel is up is skipped and leaves network switches handled.
        host.start(Intent(ctx, XrayVpnService::class.java).setAction("CONNECT"))

        // A second network with cellular caps, passed to every registered callback, imitates a
        // switch from Wi-Fi; it must be logged as WiFi → Mobile and followed by a successful
        // reconnect.
        val cellular = ShadowNetwork.newInstance(2)
        val caps = host.setCaps(cellular, NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(host.cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cellular, caps) }
        host.waitUntil("reconnected") { "✅ Авто-реконнект успешен" in vm.logs }
        assertTrue(vm.logs.toList().any { it.startsWith("🔀 Смена сети: WiFi → Mobile") })
        assertTrue(vm.isConnected.value && host.running())
    }

    @Test
    fun j9_threeFailedHealthChecksReconnect() {
        host.storeKey("j9h.example.org")
        val vm = connectFromViewModel()
        // The network stays up but loses validation: checks at 5, 15 and 25 s fail.
        val caps = ShadowNetworkCapabilities.newInstance()
        // Only INTERNET is added, with no VALIDATED capability and no transport, so the network
        // looks up but unvalidated.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(host.cm).setNetworkCapabilities(host.cm.activeNetwork, caps)
        // 45 s allows for the connection plus the three failing checks that end at 25 s.
        host.waitUntil("health-check reconnect", timeoutMs = 45_000) { "🔄 Запуск авто-реконнекта" in vm.logs }
        host.waitUntil("reconnected") { "✅ Авто-реконнект успешен" in vm.logs }
        assertTrue(vm.logs.toList().any { it.startsWith("⚠️ Интернет недоступен 30с") })
        assertTrue(vm.isConnected.value && host.running())
    }

    @Test
    fun j10_liveSpeedsReachViewModelNotificationAndTile() {
        host.storeKey("j10.example.org")
        // Counters start at 1 000 000 bytes down and 500 000 up; zeroing lastDownload means a
        // non-zero value later can only come from a sample taken after the counters move.
        ShadowUidTrafficStats.setUidBytes(1_000_000, 500_000)
        VpnTileService.lastDownload = 0
        val vm = connectFromViewModel()
        val nm = shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Reads the text of notification 1001, which the service keeps updating with speeds.
        fun text() = nm.getNotification(1001)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        host.waitUntil("first speed sample") { text()?.startsWith("↓") == true }

        // 400 000 bytes down and 100 000 up over the 2 s poll.
        ShadowUidTrafficStats.setUidBytes(1_400_000, 600_000)
        // 400 000 bytes over 2 s is 200 000 B/s down, and 100 000 over 2 s is 50 000 B/s up; the
        // notification shows them as KB/s and the tile as "↑50K ↓200K".
        host.waitUntil("speeds") { VpnTileService.lastDownload != 0 }
        assertEquals(200_000, vm.downloadSpeed.intValue)
        assertEquals(50_000, vm.uploadSpeed.intValue)
        assertEquals("↓ 200 КБ/с  ↑ 50 КБ/с", text())
        val tile = Robolectric.buildService(VpnTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals("↑50K ↓200K", tile.qsTile.subtitle)
    }

    @Test
    fun j11_tileConnectsAndDisconnects() {
        host.storeKey("j11.example.org")
        // Uses no view model: a click asks for a CONNECT start, and the connection is judged by
        // the ACTION_CONNECTED broadcast.
        val tile = Robolectric.buildService(VpnTileService::class.java).create().get()
        tile.onClick()
        assertEquals("CONNECT", host.runNextStart().action)
        host.waitUntil("connected") { host.connectedAnnounced() }
        // onStartListening is called before qsTile is read, so the tile shows the connected state
        // and a speed subtitle.
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertTrue(tile.qsTile.subtitle!!.startsWith("↑"))

        tile.onClick()
        // A second click asks for DISCONNECT; after it runs, the tile must read inactive with
        // "Отключено".
        assertEquals("DISCONNECT", host.runNextStart().action)
        assertFalse(host.running())
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals("Отключено", tile.qsTile.subtitle)
    }

    @Test
    fun j12_launcherActivityStartsTheService() {
        host.storeKey("j12.example.org")
        // The "start_vpn" extra makes the activity ask for a CONNECT whose config_json names the
        // stored server.
        val activity = Robolectric.buildActivity(
            TileLauncherActivity::class.java,
            Intent(ctx, TileLauncherActivity::class.java).putExtra("start_vpn", true)
        ).setup().get()
        val intent = host.runNextStart()
        assertEquals("CONNECT", intent.action)
        assertTrue(intent.getStringExtra("config_json")!!.contains("j12.example.org"))
        host.waitUntil("connected") { host.connectedAnnounced() }
        assertTrue(Libv2ray.lastConfig!!.contains("j12.example.org"))
        // Advances the main looper's clock by 300 ms; after that the activity must be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(activity.isFinishing)
    }
}
