/*
 * Lists installed apps other than this one, with user apps first and then system apps, each group
 * sorted by lowercase label, and keeps a JSON copy in the app's files directory. refreshCache
 * queries the package manager on the IO dispatcher at background thread priority and overwrites
 * that file, while getCachedApps reads it back. getInstalledApps prefers the file and otherwise
 * falls back to a live query, whose result it does not write back.
 */
package com.fenlezo.data

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object AppListManager {

    private const val CACHE_FILE = "apps_cache.json"
    private fun cacheFile(context: Context) = File(context.filesDir, CACHE_FILE)

    fun getCachedApps(context: Context): List<AppInfo> {
        val f = cacheFile(context)
        if (!f.exists()) return emptyList()
        return try {
            val arr = JSONArray(f.readText())
            buildList(arr.length()) {
                repeat(arr.length()) { i ->
                    val o = arr.getJSONObject(i)
                    // The short keys p, n and s match what refreshCache writes, and a missing s
                    // reads as false; any malformed entry makes the whole call return an empty
                    // list.
                    add(AppInfo(o.getString("p"), o.getString("n"), o.optBoolean("s", false)))
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    fun hasCache(context: Context) = cacheFile(context).exists()

    suspend fun refreshCache(context: Context) = withContext(Dispatchers.IO) {
        // The saved priority is put back in the finally block because IO dispatcher threads are
        // pooled and reused by other work.
        val prevPriority = Thread.currentThread().priority
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
        } catch (_: Exception) {}
        try {
            val apps = buildFromPackageManager(context)
            // An empty result, which is also what a failed query returns, leaves the previous
            // cache file untouched.
            if (apps.isNotEmpty()) {
                val arr = JSONArray()
                apps.forEach { a ->
                    arr.put(JSONObject().apply {
                        put("p", a.packageName)
                        put("n", a.appName)
                        put("s", a.isSystemApp)
                    })
                }
                // Write failures are swallowed, so a refresh can silently leave an older cache in
                // place.
                try { cacheFile(context).writeText(arr.toString()) } catch (_: Exception) {}
            }
        } finally {
            try { Thread.currentThread().priority = prevPriority } catch (_: Exception) {}
        }
    }

    private fun buildFromPackageManager(context: Context): List<AppInfo> {
        val pm = context.packageManager
        val installed = try {
            pm.getInstalledApplications(PackageManager.GET_META_DATA)
        } catch (_: Exception) { return emptyList() }
        val user = ArrayList<AppInfo>()
        val system = ArrayList<AppInfo>()
        installed.forEach { info ->
            if (info.packageName == context.packageName) return@forEach
            val label = try { pm.getApplicationLabel(info).toString() } catch (_: Exception) { info.packageName }
            AppInfo(info.packageName, label, info.flags and ApplicationInfo.FLAG_SYSTEM != 0)
                .also { if (it.isSystemApp) system.add(it) else user.add(it) }
        }
        // Sorting lowercases labels, so "apple" and "Zoom" order alphabetically regardless of
        // case.
        if (user.size > 1) user.sortBy { it.appName.lowercase() }
        if (system.size > 1) system.sortBy { it.appName.lowercase() }
        return user + system
    }

    fun getInstalledApps(context: Context): List<AppInfo> =
        getCachedApps(context).ifEmpty { buildFromPackageManager(context) }
}
