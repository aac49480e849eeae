package com.fenlezo.vpn.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.fenlezo.MainActivity
import com.fenlezo.R

/**
 * The VPN service's ongoing notification: "connecting", then "connected" with live speeds. One id,
 * 1001, is both the foreground id of XrayVpnService and the id every update is posted under.
 */
object VpnNotificationManager {

    private const val CHANNEL_ID = "vpn_status"
    const val NOTIFICATION_ID = 1001

    fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    fun buildConnectingNotification(context: Context): Notification =
        builder(context).setContentText("Подключение...").build()

    fun buildConnectedNotification(context: Context): Notification =
        builder(context).setContentText(context.getString(R.string.tile_vpn_connected)).build()

    /** Speeds in bytes per second, session totals in bytes. */
    fun updateSpeed(context: Context, down: Int, up: Int, sessionDown: Long, sessionUp: Long) {
        val notification = builder(context)
            .setContentText("↓ ${format(down.toLong())}/с  ↑ ${format(up.toLong())}/с")
            .setSubText("Сессия: ↓ ${format(sessionDown)}  ↑ ${format(sessionUp)}")
            .build()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, notification)
    }

    fun cancel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(NOTIFICATION_ID)
    }

    private fun builder(context: Context): NotificationCompat.Builder {
        val open = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_tile_logo)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
    }

    private fun format(bytes: Long): String = when {
        bytes >= 1_000_000 -> "%.1f МБ".format(bytes / 1_000_000.0)
        bytes >= 1_000 -> "%.0f КБ".format(bytes / 1_000.0)
        else -> "$bytes Б"
    }
}
