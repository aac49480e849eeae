/*
 * Tests SplitTunnelConfig's per-app routes, kept in the per_app_routing preferences as a string
 * set of "id=route" entries. Routes set with setRoute are read back as the raw set, as forced-VPN
 * and direct sets, one by one and as a full map; resetAll is checked against the separate VPN app
 * list.
 */
package com.fenlezo.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fenlezo.data.SplitTunnelConfig.AppRoute
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplitTunnelConfigTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Opens the preferences file directly to see the raw stored entries, not the parsed routes.
     */
    private fun stored() = ctx.getSharedPreferences("per_app_routing", Context.MODE_PRIVATE)

    @Test
    fun routesAreStoredAsOverridesAndSplitIntoForcedAndDirect() {
        SplitTunnelConfig.setRoute(ctx, "a", AppRoute.VPN)
        SplitTunnelConfig.setRoute(ctx, "b", AppRoute.DIRECT)
        SplitTunnelConfig.setRoute(ctx, "c", AppRoute.DIRECT)
        SplitTunnelConfig.setRoute(ctx, "c", AppRoute.RECOMMENDED)
        // Setting "c" back to RECOMMENDED drops its entry rather than storing "c=recommended", so
        // only overrides stay stored.
        assertEquals(setOf("a=vpn", "b=direct"), stored().getStringSet("app_routes", null))
        assertEquals(setOf("a"), SplitTunnelConfig.getForcedVpnApps(ctx))
        assertEquals(setOf("b"), SplitTunnelConfig.getDirectApps(ctx))
        assertEquals(AppRoute.RECOMMENDED, SplitTunnelConfig.getRoute(ctx, "c"))
    }

    @Test
    fun malformedEntriesAreDroppedAndUnknownIdsReadAsRecommended() {
        stored().edit().putStringSet("app_routes", setOf("=vpn", "noequals", "x=weird", "y=direct")).commit()
        // An entry with an empty id or no "=" is dropped, while an unknown route on a valid id
        // reads as RECOMMENDED.
        assertEquals(mapOf("x" to AppRoute.RECOMMENDED, "y" to AppRoute.DIRECT), SplitTunnelConfig.getAllRoutes(ctx))
    }

    @Test
    fun resetAllClearsRoutesButKeepsTheVpnAppList() {
        SplitTunnelConfig.setVpnApps(ctx, setOf("p"))
        SplitTunnelConfig.setRoute(ctx, "a", AppRoute.VPN)
        SplitTunnelConfig.resetAll(ctx)
        assertEquals(emptyMap<String, AppRoute>(), SplitTunnelConfig.getAllRoutes(ctx))
        // resetAll leaves the list set by setVpnApps as it was.
        assertEquals(setOf("p"), SplitTunnelConfig.getVpnApps(ctx))
    }
}
