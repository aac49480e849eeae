/*
 * Drives a quick-settings tile that toggles the VPN and shows its state and traffic speed. A
 * boolean in the vpn_prefs shared preferences is the shared on/off record. onClick reads it to
 * choose between connecting and disconnecting, and both paths write it before sending CONNECT or
 * DISCONNECT to XrayVpnService. updateTileState redraws from it when the tile is added or starts
 * listening. Speeds reach the tile only through lastUpload and lastDownload, read at the next
 * redraw.
 */
package com.fenlezo.service

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import com.fenlezo.MainActivity
import com.fenlezo.R
import com.fenlezo.vpn.XrayVpnService

class VpnTileService : TileService() {

    companion object {
        private const val TAG = "VpnTileService"
        private const val PREFS_NAME = "vpn_prefs"
        private const val KEY_VPN_ACTIVE = "vpn_active"

        const val ACTION_SPEED_UPDATE = "com.fenlezo.ACTION_SPEED_UPDATE"
        const val EXTRA_UPLOAD = "upload_speed"
        const val EXTRA_DOWNLOAD = "download_speed"

        /**
         * Bytes per second; volatile so a write on one thread is visible to the tile's next read
         * on another.
         */
        @Volatile var lastUpload = 0
        @Volatile var lastDownload = 0

        fun setVpnActive(context: Context, active: Boolean) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_VPN_ACTIVE, active).apply()
        }

        fun isVpnActive(context: Context): Boolean {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_VPN_ACTIVE, false)
        }

        /**
         * Only stores the values: nothing is broadcast and the tile is not redrawn, so new speeds
         * appear at the next updateTileState while active.
         */
        fun sendSpeedUpdate(context: Context, upload: Int, download: Int) {
            lastUpload = upload
            lastDownload = download
        }
    }

    override fun onTileAdded() {
        super.onTileAdded()
        updateTileState()
    }

    override fun onStartListening() {
        super.onStartListening()
        updateTileState()
    }

    override fun onStopListening() {
        super.onStopListening()
    }

    /**
     * The decision rests on the stored flag alone; XrayVpnService is not queried.
     */
    override fun onClick() {
        super.onClick()
        val isActive = isVpnActive(this)

        if (isActive) {
            disconnectVpn()
        } else {
            connectVpn()
        }
    }

    override fun onTileRemoved() {
        super.onTileRemoved()
    }

    /**
     * Flag and tile change before DISCONNECT is sent, so the tile shows inactive without waiting
     * for the service.
     */
    private fun disconnectVpn() {
        setVpnActive(this, false)
        qsTile?.state = Tile.STATE_INACTIVE
        qsTile?.label = getString(R.string.tile_vpn_label)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            qsTile?.subtitle = getString(R.string.tile_vpn_disconnected)
        }
        qsTile?.updateTile()

        val intent = Intent(this, XrayVpnService::class.java).apply {
            action = "DISCONNECT"
        }
        startService(intent)
    }

    private fun connectVpn() {
        // VPN permission not granted yet: let the main screen ask for it
        val vpnPrepareIntent = android.net.VpnService.prepare(this)
        // prepare returns null once consent exists; otherwise MainActivity opens with
        // start_vpn=true and the panel collapses, leaving the flag and tile unchanged.
        if (vpnPrepareIntent != null) {
            val activityIntent = Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("start_vpn", true)
            }
            startActivityAndCollapse(activityIntent)
            return
        }

        setVpnActive(this, true)
        qsTile?.state = Tile.STATE_ACTIVE
        qsTile?.label = getString(R.string.tile_vpn_label)
        qsTile?.updateTile()

        val intent = Intent(this, XrayVpnService::class.java).apply {
            action = "CONNECT"
        }
        // startForegroundService exists only from API 26; older releases use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    private fun updateTileState() {
        val isActive = isVpnActive(this)

        qsTile?.state = if (isActive) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE

        qsTile?.icon = Icon.createWithResource(this, R.drawable.ic_tile_logo)

        if (isActive) {
            updateTileWithSpeed()
        } else {
            qsTile?.label = getString(R.string.tile_vpn_label)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                qsTile?.subtitle = getString(R.string.tile_vpn_disconnected)
            }
        }

        qsTile?.contentDescription = if (isActive) getString(R.string.tile_vpn_connected) else getString(R.string.tile_vpn_disconnected)
        qsTile?.updateTile()
    }

    /**
     * From API 29 the speeds go in the subtitle under the fixed label; earlier tiles lack a
     * subtitle, so the speeds replace the label.
     */
    private fun updateTileWithSpeed() {
        val up = formatSpeed(lastUpload)
        val down = formatSpeed(lastDownload)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            qsTile?.label = getString(R.string.tile_vpn_label)
            qsTile?.subtitle = "↑$up ↓$down"
        } else {
            qsTile?.label = "↑$up ↓$down"
        }
        qsTile?.updateTile()
    }

    /**
     * Uses decimal units: 1,500,000 gives 1.5M, 2,345 gives 2K, 999 gives 999B, and zero or
     * negative gives 0; format uses the default locale, so the separator may be a comma.
     */
    private fun formatSpeed(bytesPerSec: Int): String {
        return when {
            bytesPerSec >= 1_000_000 -> "%.1fM".format(bytesPerSec / 1_000_000.0)
            bytesPerSec >= 1_000 -> "%.0fK".format(bytesPerSec / 1_000.0)
            bytesPerSec > 0 -> "${bytesPerSec}B"
            else -> "0"
        }
    }
}
