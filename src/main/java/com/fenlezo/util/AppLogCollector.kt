package com.fenlezo.util

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Persistent app log shared by the UI and the VPN service: one text file in filesDir, written
 * under a lock because several threads log at once.
 */
object AppLogCollector {

    private const val FILE_NAME = "app_log.txt"
    // Past this size the older half of the file is dropped.
    private const val MAX_BYTES = 512 * 1024L

    private val lock = Any()
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    @Volatile
    private var logFile: File? = null

    /** Called by MainActivity and by XrayVpnService; both name the same file. */
    fun init(context: Context) {
        logFile = file(context)
    }

    fun i(tag: String, msg: String) = write("I", tag, msg)

    fun e(tag: String, msg: String, tr: Throwable) = write("E", tag, msg + "\n" + Log.getStackTraceString(tr))

    /** Device and app facts, written at start and by the diagnostics report. */
    fun logEnvironment(context: Context) {
        i("Env", "Приложение: ${context.packageName} ${UpdateChecker.installedVersion(context)}")
        i("Env", "Устройство: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE})")
        i("Env", "Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        i("Env", "ABI: ${Build.SUPPORTED_ABIS.joinToString()}")
    }

    fun readAll(context: Context): String = synchronized(lock) {
        val f = file(context)
        if (f.exists()) f.readText() else ""
    }

    fun clear(context: Context) = synchronized(lock) {
        file(context).writeText("")
    }

    private fun file(context: Context) = File(context.applicationContext.filesDir, FILE_NAME)

    private fun write(level: String, tag: String, msg: String) {
        val f = logFile ?: return
        synchronized(lock) {
            try {
                f.appendText("${timeFormat.format(Date())} $level/$tag: $msg\n")
                if (f.length() > MAX_BYTES) {
                    val text = f.readText()
                    val cut = text.indexOf('\n', text.length / 2)
                    f.writeText(text.substring(cut + 1))
                }
            } catch (e: Exception) {
                Log.e("AppLogCollector", "write failed", e)
            }
        }
    }
}
