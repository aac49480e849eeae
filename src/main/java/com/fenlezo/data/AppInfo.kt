/*
 * Holds one package's name, label and system flag, with the icon fetched on demand.
 */
package com.fenlezo.data

import android.content.Context
import android.graphics.drawable.Drawable

data class AppInfo(
    val packageName: String,
    val appName: String,
    val isSystemApp: Boolean
) {
    /**
     * Returns null when the lookup throws, for example for an uninstalled package, so callers must
     * handle a missing icon.
     */
    fun loadIcon(context: Context): Drawable? = try {
        context.packageManager.getApplicationIcon(packageName)
    } catch (_: Exception) { null }
}
