/*
 * Stores the connection key and a routing flag in private shared preferences. init must run before
 * any other call, or the lateinit prefs throws.
 */
package com.fenlezo.data

import android.content.Context
import android.content.SharedPreferences

object ConfigManager {
    private lateinit var prefs: SharedPreferences
    private const val PREFS_NAME = "smart_vpn_prefs"
    private const val KEY_VLESS = "vless_key"
    private const val KEY_CREATOR_ROUTING = "creator_routing"

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * apply writes to disk asynchronously, but getKey sees the new value at once.
     */
    fun saveKey(key: String) = prefs.edit().putString(KEY_VLESS, key).apply()
    fun getKey(): String? = prefs.getString(KEY_VLESS, null)
    fun deleteKey() = prefs.edit().remove(KEY_VLESS).apply()

    fun saveCreatorRouting(enabled: Boolean) = prefs.edit().putBoolean(KEY_CREATOR_ROUTING, enabled).apply()
    fun getCreatorRouting(): Boolean = prefs.getBoolean(KEY_CREATOR_ROUTING, false)
}
