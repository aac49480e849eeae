/*
 * Turns speed-test readings and phases into display strings: zero or negative speeds and pings
 * show a dash, and each SpeedTester.Status maps to a fixed label, with IDLE giving an empty
 * string.
 */
package com.fenlezo.ui.components

import com.fenlezo.vpn.SpeedTester

object SpeedTesterFormat {
    fun formatSpeed(mbps: Float): String = when {
        mbps <= 0f -> "—"
        mbps < 1f  -> String.format("%.1f", mbps)
        // Speeds from 1 up to 10 keep two decimals, so 5.678 shows 5.68; other speeds keep one.
        mbps < 10f -> String.format("%.2f", mbps)
        else       -> String.format("%.1f", mbps)
    }
    fun formatPing(ms: Float): String = if (ms <= 0f) "—" else String.format("%.0f", ms)
    fun phaseLabel(status: SpeedTester.Status): String = when (status) {
        SpeedTester.Status.IDLE     -> ""
        SpeedTester.Status.PING     -> "Пинг..."
        SpeedTester.Status.DOWNLOAD -> "Загрузка..."
        SpeedTester.Status.UPLOAD   -> "Отдача..."
        SpeedTester.Status.DONE     -> "Готово"
        SpeedTester.Status.ERROR    -> "Ошибка"
    }
}
