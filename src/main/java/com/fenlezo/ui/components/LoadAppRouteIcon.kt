/*
 * Wraps the package and app name in an AppInfo and returns the icon it loads, possibly null.
 */
package com.fenlezo.ui.components

import android.content.Context
import android.graphics.drawable.Drawable
import com.fenlezo.data.AppInfo

internal suspend fun loadAppRouteIcon(packageName: String, appName: String, context: Context): android.graphics.drawable.Drawable? {
	return AppInfo(packageName, appName, false).loadIcon(context)
}
