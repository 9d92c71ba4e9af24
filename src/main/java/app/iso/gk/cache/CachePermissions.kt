/*
 * Decides whether cache clearing can run through the accessibility service and builds intents for
 * the Settings screens that grant it. enabled depends on manualOnly, so a profile that forces
 * manual clearing never reports the service as enabled. usage and accessibility each try a screen
 * aimed at this app first. If that screen can't be used, they fall back to the general Settings
 * list, using focus to point at this app's entry.
 */
package app.iso.gk.cache

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.UserManager
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.core.content.ContextCompat
import app.iso.gk.sync.SyncProfileIdentity

/** Permission checks and system-settings intents for cache clearing. */
object CachePermissions {
    /**
     * True when clearing has to be done by hand: the cleaner service is
     * not connected and this is a Secure Folder or a managed (work)
     * profile on Android 11+.
     */
    @Suppress("NewApi") // The OS version is checked before the new API.
    fun manualOnly(c: Context): Boolean {
        // A connected service wins over every profile check, because clearing can then run
        // automatically.
        if (CacheCleanerService.connected?.get() != null) return false
        if (SyncProfileIdentity.secureFolder()) return true
        // Before Android 11 only the secure-folder check can force manual mode. Later versions
        // also ask UserManager, and any exception counts as not managed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        return runCatching {
            c.getSystemService(UserManager::class.java).isManagedProfile
        }.getOrDefault(false)
    }

    fun enabled(c: Context): Boolean {
        // When clearing is manual-only this returns false, even if the service appears in the
        // enabled list.
        if (manualOnly(c)) return false
        val enabled = c.getSystemService(AccessibilityManager::class.java)
            .getEnabledAccessibilityServiceList(
                AccessibilityServiceInfo.FEEDBACK_ALL_MASK,
            )
        // Matches on both package and class name, because another app's service could share the
        // class name.
        return enabled.any {
            val service = it.resolveInfo.serviceInfo
            service.packageName == c.packageName &&
                service.name == CacheCleanerService::class.java.name
        }
    }

    /**
     * Puts the fragment key both as a top-level extra and inside the fragment-args bundle, so
     * Settings can find the entry either way. The same intent is returned, changed in place.
     */
    private fun focus(intent: Intent, key: String): Intent {
        return intent.putExtra(":settings:fragment_args_key", key).putExtra(
            ":settings:show_fragment_args",
            Bundle().apply { putString(":settings:fragment_args_key", key) },
        )
    }

    fun usage(c: Context): Intent {
        val focused = Intent(
            Settings.ACTION_USAGE_ACCESS_SETTINGS,
            Uri.parse("package:${c.packageName}"),
        ).putExtra(
            "android.provider.extra.APP_PACKAGE",
            c.packageName,
        )
        // The package URI form is used only when some activity resolves it; otherwise the generic
        // usage list opens with this package as the focus key.
        if (focused.resolveActivity(c.packageManager) != null) return focused
        return focus(
            Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                .putExtra(
                    "android.provider.extra.APP_PACKAGE",
                    c.packageName,
                ),
            c.packageName,
        )
    }

    fun accessibility(c: Context): Intent {
        val component = ComponentName(c, CacheCleanerService::class.java)
        val focused = Intent("android.settings.ACCESSIBILITY_DETAILS_SETTINGS")
            .putExtra(
                "android.intent.extra.COMPONENT_NAME",
                component.flattenToString(),
            )
        // MATCH_DEFAULT_ONLY limits the match to activities that accept implicit launches.
        val resolved = c.packageManager.resolveActivity(
            focused,
            PackageManager.MATCH_DEFAULT_ONLY,
        )
        // The details screen is used only if it resolves and needs no permission or one this app
        // holds. For example, a details activity guarded by an ungranted permission would refuse
        // the launch, so the general accessibility list opens instead, focused on this service's
        // component string.
        val permission = resolved?.activityInfo?.permission
        if (resolved != null && (
                permission.isNullOrBlank() ||
                    ContextCompat.checkSelfPermission(c, permission) ==
                    PackageManager.PERMISSION_GRANTED
                )
        ) return focused
        return focus(
            Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
            component.flattenToString(),
        )
    }
}
