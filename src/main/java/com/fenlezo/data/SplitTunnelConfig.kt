/*
 * Keeps two independent per-app settings in separate private SharedPreferences files: a plain set
 * of package names, and a map from package name to AppRoute stored as a string set of "package=id"
 * entries. Each setter reads the current set or map, changes a copy and writes it back with apply.
 * RECOMMENDED is the implied route for any package without an entry, so encodeRoutes drops it and
 * getRoute falls back to it. getDirectApps and getForcedVpnApps filter the decoded map by route.
 */
package com.fenlezo.data

import android.content.Context

/**
 * Stores the set of package names whose traffic should go through the VPN,
 * plus per-app routing overrides.
 */
object SplitTunnelConfig {

    private const val PREFS_NAME = "split_tunnel"
    private const val KEY_VPN_APPS = "vpn_apps"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getVpnApps(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_VPN_APPS, emptySet()) ?: emptySet()

    fun setVpnApps(context: Context, packages: Set<String>) =
        prefs(context).edit().putStringSet(KEY_VPN_APPS, packages).apply()

    fun addVpnApp(context: Context, packageName: String) {
        // A new mutable copy is built and saved instead of changing the set returned by
        // getStringSet in place.
        val current = getVpnApps(context).toMutableSet()
        current.add(packageName)
        setVpnApps(context, current)
    }

    fun removeVpnApp(context: Context, packageName: String) {
        val current = getVpnApps(context).toMutableSet()
        current.remove(packageName)
        setVpnApps(context, current)
    }

    fun isVpnApp(context: Context, packageName: String): Boolean =
        packageName in getVpnApps(context)

    // ---- Per-app routing: VPN / RECOMMENDED / DIRECT ----
    // Each entry: "<package>=<route-id>"; RECOMMENDED is the default and is
    // never stored.

    enum class AppRoute(val id: String) {
        VPN("vpn"),
        RECOMMENDED("recommended"),
        DIRECT("direct");

        companion object {
            /**
             * Any unknown or null id maps to RECOMMENDED, so an unreadable stored id acts like
             * having no override.
             */
            fun fromId(id: String?): AppRoute = when (id) {
                "vpn" -> VPN
                "direct" -> DIRECT
                else -> RECOMMENDED
            }
        }
    }

    private fun routesPrefs(context: Context) =
        context.getSharedPreferences("per_app_routing", Context.MODE_PRIVATE)

    private const val KEY_APP_ROUTES = "app_routes"

    private fun encodeRoutes(map: Map<String, AppRoute>): Set<String> =
        map.filter { it.value != AppRoute.RECOMMENDED }
            .map { "${it.key}=${it.value.id}" }
            .toSet()

    private fun decodeRoutes(raw: Set<String>): Map<String, AppRoute> =
        raw.mapNotNull { entry ->
            val idx = entry.indexOf('=')
            // Entries with no '=' or a leading '=' are skipped. Only the first '=' splits, so
            // "com.app=vpn" becomes com.app to VPN. If a package appears twice, toMap keeps the
            // later entry.
            if (idx <= 0) null else entry.substring(0, idx) to AppRoute.fromId(entry.substring(idx + 1))
        }.toMap()

    fun getAllRoutes(context: Context): Map<String, AppRoute> =
        decodeRoutes(routesPrefs(context).getStringSet(KEY_APP_ROUTES, emptySet()) ?: emptySet())

    fun getRoute(context: Context, packageName: String): AppRoute =
        getAllRoutes(context)[packageName] ?: AppRoute.RECOMMENDED

    fun setRoute(context: Context, packageName: String, route: AppRoute) {
        val current = getAllRoutes(context).toMutableMap()
        // Choosing RECOMMENDED removes the override instead of storing it, which keeps the stored
        // set limited to VPN and DIRECT entries.
        if (route == AppRoute.RECOMMENDED) current.remove(packageName) else current[packageName] = route
        routesPrefs(context).edit().putStringSet(KEY_APP_ROUTES, encodeRoutes(current)).apply()
    }

    /** Reset every app back to the RECOMMENDED default (no overrides). */
    fun resetAll(context: Context) {
        // Only the routing map is cleared; the vpn_apps set in the other preferences file is left
        // as it is.
        routesPrefs(context).edit().remove(KEY_APP_ROUTES).apply()
    }

    fun getDirectApps(context: Context): Set<String> =
        getAllRoutes(context).filterValues { it == AppRoute.DIRECT }.keys

    fun getForcedVpnApps(context: Context): Set<String> =
        getAllRoutes(context).filterValues { it == AppRoute.VPN }.keys
}
