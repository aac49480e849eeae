/*
 * Registers a package with a fixed label in Robolectric's shadow package manager, so code under
 * test finds it through the normal PackageManager calls.
 */
package com.fenlezo.data

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.robolectric.Shadows.shadowOf

/** Installs a fake app into Robolectric's package manager. */
fun installFakeApp(context: Context, packageName: String, label: String, system: Boolean = false) {
    val info = ApplicationInfo().apply {
        this.packageName = packageName
        nonLocalizedLabel = label
        // FLAG_SYSTEM is the only flag ever set, and only when system is true.
        flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
    }
    shadowOf(context.packageManager).installPackage(PackageInfo().apply {
        this.packageName = packageName
        applicationInfo = info
    })
}
