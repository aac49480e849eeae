/*
 * Tests AppListManager against Robolectric's package manager. Before each test three fake apps are
 * installed, then refreshCache fills the cache that getCachedApps and getInstalledApps read back.
 * The tests check sort order and flags, that a later install stays out of the cache until the next
 * refresh, that a refresh finding no other apps leaves the cache as it was, and that a broken
 * cache file reads as empty.
 */
package com.fenlezo.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppListManagerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun apps() {
        installFakeApp(ctx, "com.b.maps", "maps")
        installFakeApp(ctx, "com.a.zebra", "Zebra")
        installFakeApp(ctx, "android.sys", "Alpha System", system = true)
    }

    @Test
    fun refreshCachesUserAppsSortedBeforeSystemAppsAndSkipsItself() {
        runBlocking { AppListManager.refreshCache(ctx) }
        // User apps come first in case-insensitive name order ("maps" before "Zebra", though "Z"
        // sorts before "m" by code), and the system app comes after them even though "Alpha" would
        // sort first.
        assertEquals(
            listOf("maps", "Zebra", "Alpha System"),
            AppListManager.getCachedApps(ctx).filter { it.packageName in setOf("com.b.maps", "com.a.zebra", "android.sys") }.map { it.appName }
        )
        assertEquals(true, AppListManager.getCachedApps(ctx).none { it.packageName == ctx.packageName })
        assertEquals(true, AppListManager.getCachedApps(ctx).single { it.packageName == "android.sys" }.isSystemApp)
    }

    @Test
    fun installedAppsComeFromTheCacheUntilRefreshedAndAnEmptyQueryKeepsIt() {
        runBlocking { AppListManager.refreshCache(ctx) }
        installFakeApp(ctx, "com.c.new", "New")
        // getInstalledApps answers from the cache, so an app installed after the refresh is not in
        // it yet.
        assertEquals(false, AppListManager.getInstalledApps(ctx).any { it.packageName == "com.c.new" })
        val pm = shadowOf(ctx.packageManager)
        // Removes every package but the app itself, so the next refresh finds no other apps at
        // all.
        ctx.packageManager.getInstalledApplications(0).filter { it.packageName != ctx.packageName }.forEach { pm.removePackage(it.packageName) }
        runBlocking { AppListManager.refreshCache(ctx) }
        assertEquals(true, AppListManager.getCachedApps(ctx).any { it.packageName == "com.a.zebra" })
    }

    @Test
    fun aDamagedCacheReadsAsEmpty() {
        // Broken JSON in the cache file must not throw when read.
        File(ctx.filesDir, "apps_cache.json").writeText("{not json")
        assertEquals(emptyList<AppInfo>(), AppListManager.getCachedApps(ctx))
    }
}
