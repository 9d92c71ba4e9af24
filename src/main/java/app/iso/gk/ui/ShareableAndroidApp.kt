/*
 * Holds an installed app's display label, package name and ApplicationInfo.
 */
package app.iso.gk.ui

import android.content.pm.ApplicationInfo

data class ShareableAndroidApp(
    val label: String,
    val packageName: String,
    val info: ApplicationInfo,
)
