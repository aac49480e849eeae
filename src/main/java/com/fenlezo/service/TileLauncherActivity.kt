/*
 * Runs as a transparent activity that starts the VPN when launched with start_vpn set, and
 * otherwise closes at once. It reads the active key from KeyStorage, parses it with KeyParser and
 * builds config JSON with XrayConfig. It sends that JSON to XrayVpnService in a CONNECT
 * foreground-service intent. It then marks the VPN active through VpnTileService, collapses the
 * status bar and finishes.
 */
package com.fenlezo.service

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager

import com.fenlezo.data.KeyParser
import com.fenlezo.data.KeyStorage
import com.fenlezo.vpn.XrayConfig
import com.fenlezo.vpn.XrayVpnService

class TileLauncherActivity : Activity() {

    companion object {
        private const val TAG = "TileLauncher"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Invisible trampoline: never takes touches or focus
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

        val startVpn = intent.getBooleanExtra("start_vpn", false)
        if (startVpn) {
            launchVpn()
        } else {
            finish()
        }
    }

    /**
     * A relaunch of an existing instance is handled like onCreate, but the extra is read from the
     * new intent.
     */
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        val startVpn = intent.getBooleanExtra("start_vpn", false)
        if (startVpn) {
            launchVpn()
        } else {
            finish()
        }
    }

    private fun launchVpn() {
        try {
            val active = KeyStorage.active(this)
            if (active == null) {
                Log.w(TAG, "Нет активного ключа")
                finish()
                return
            }

            val config = KeyParser.parse(active.key)
            if (config == null) {
                Log.w(TAG, "Не удалось распарсить ключ")
                finish()
                return
            }

            val configJson = XrayConfig.build(this, config)

            val vpnIntent = Intent(this, XrayVpnService::class.java).apply {
                action = "CONNECT"
                putExtra("config_json", configJson)
            }
            startForegroundService(vpnIntent)

            // The flag is written once the start request is sent, without waiting for the service
            // to report a connection.
            VpnTileService.setVpnActive(this, true)

            // Collapsing and finishing run 300 ms later on the main looper; the catch path below
            // does both immediately.
            Handler(Looper.getMainLooper()).postDelayed({
                collapseStatusBar()
                finish()
            }, 300)

        } catch (e: Exception) {
            Log.e(TAG, "Ошибка запуска VPN из плитки", e)
            collapseStatusBar()
            finish()
        }
    }

    private fun collapseStatusBar() {
        try {
            sendBroadcast(android.content.Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"))
        } catch (e: Exception) {
            // Ignore
        }
    }
}
