/*
 * Stores one ScanPriority under a private preferences key and turns it into a scan capacity by
 * adjusting the demand handed to WorkCapacityPolicy.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import app.obvoto.shared.ScanPriority

/** The user's duplicate-scan priority (prefs "scan_priority") and the scan capacity it allows. */
object DuplicateScanPriority {
    private const val KEY = "priority"

    fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("scan_priority", Context.MODE_PRIVATE)

    fun read(context: Context): ScanPriority = ScanPriority.decode(preferences(context).getString(KEY, null))

    fun save(context: Context, priority: ScanPriority) {
        preferences(context).edit().putString(KEY, priority.key).apply()
    }

    /**
     * APP passes the demand as given, GENERAL passes a copy with balanced set, and SCAN passes a
     * copy with prioritizeScan set.
     */
    fun capacity(context: Context, demand: WorkCapacityPolicy.Demand): Int = when (read(context)) {
        ScanPriority.APP -> WorkCapacityPolicy.scanLimit(demand)
        ScanPriority.GENERAL -> WorkCapacityPolicy.scanLimit(demand.copy(balanced = true))
        ScanPriority.SCAN -> WorkCapacityPolicy.scanLimit(demand.copy(prioritizeScan = true))
    }
}
