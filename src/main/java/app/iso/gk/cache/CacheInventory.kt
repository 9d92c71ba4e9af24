/*
 * Lists the launchable apps on the device and, when usage access is granted, each one's cache
 * size. gather runs on the IO dispatcher: it checks usage access once, queries launcher
 * activities, keeps one entry per package, drops disabled and excluded packages, then builds App
 * rows and sorts them. bytes supplies each row's size and returns null on any failure. total then
 * adds the sizes, counting each UID only once.
 */
package app.iso.gk.cache

import android.app.AppOpsManager
import android.app.usage.StorageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Process
import android.os.storage.StorageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Inventory of launchable applications and their Android-reported
 * cache size, as given by StorageStatsManager.
 */
object CacheInventory {
    data class App(
        val packageName: String,
        val label: String,
        val uid: Int,
        /** Null when the size is unknown (no usage access or the query failed), not zero. */
        val bytes: Long?,
    )

    /**
     * Only MODE_ALLOWED counts, so a default or ignored mode for this app's UID reads as no usage
     * access.
     */
    fun usageAllowed(c: Context): Boolean {
        val ops = c.getSystemService(AppOpsManager::class.java)
        return ops.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(), c.packageName,
        ) == AppOpsManager.MODE_ALLOWED
    }

    /**
     * Queries the app's own storage volume, or the default volume when it has no UUID. Negative
     * sizes clamp to zero, and any exception (an unknown package or missing access) gives null.
     */
    fun bytes(c: Context, packageName: String): Long? = runCatching {
        val info = c.packageManager.getApplicationInfo(packageName, 0)
        val stats = c.getSystemService(StorageStatsManager::class.java)
        stats.queryStatsForPackage(
            info.storageUuid ?: StorageManager.UUID_DEFAULT,
            packageName, Process.myUserHandle(),
        ).cacheBytes.coerceAtLeast(0L)
    }.getOrNull()

    /**
     * Snapshot of launchable apps, largest cache first, then by label.
     */
    suspend fun gather(c: Context): List<App> = withContext(Dispatchers.IO) {
        // Builds labels through a context carrying the system Resources configuration instead of
        // this app's own context configuration.
        val pm = c.createConfigurationContext(
            Configuration(Resources.getSystem().configuration)
        ).packageManager
        // Checked once before the loop, so either every row gets a size lookup or every row gets
        // null.
        val allowed = usageAllowed(c)
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
        // A package can expose several launcher activities, so distinctBy keeps only the first
        // ApplicationInfo for each package.
        val candidates = pm.queryIntentActivities(
            intent, PackageManager.MATCH_ALL,
        ).map { it.activityInfo.applicationInfo }
            .distinctBy { it.packageName }
            .filter {
                // Disabled apps are dropped, as are this app, system Settings and a fixed list of
                // other packages.
                it.enabled && it.packageName !in setOf(
                    c.packageName,
                    "com.android.settings",
                    "app.iso.gk.preview",
                    "com.obvoto.app",
                    "com.obvoto.app.debug",
                )
            }

        // ensureActive lets cancellation stop the scan between packages, since each stats query
        // blocks. The sort puts unknown sizes at -1, below zero, so sizes of 5 MB, 0 and null list
        // in that order. Ties sort by label, ignoring case.
        candidates.map { info ->
            ensureActive()
            // If the label lookup throws, the package name is shown instead.
            App(
                packageName = info.packageName,
                label = runCatching { pm.getApplicationLabel(info).toString() }
                    .getOrDefault(info.packageName),
                uid = info.uid,
                bytes = if (allowed) bytes(c, info.packageName) else null,
            )
        }.sortedWith(
            compareByDescending<App> { it.bytes ?: -1L }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.label },
        )
    }

    /** Packages sharing a UID share its storage stats, so count each UID once. */
    fun total(apps: List<App>): Long = apps.groupBy { it.uid }
        .values.sumOf { rows -> rows.maxOfOrNull { it.bytes ?: 0L } ?: 0L }
}
