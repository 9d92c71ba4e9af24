/*
 * Stores whether sync notifications are hidden in a private preferences file. Changing the setting
 * also refreshes visibility through DuplicateScanCompletion. Hiding cancels matching notifications
 * already shown, and syncTitle classifies notification titles as sync-related.
 */
package app.iso.gk.sync

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.service.notification.StatusBarNotification
import app.iso.gk.utils.DuplicateScanCompletion

object SyncPreferences {
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("sync_notifications", Context.MODE_PRIVATE)

    fun hidden(c: Context): Boolean = prefs(c).getBoolean("hideNotifications", false)

    fun setHidden(c: Context, value: Boolean) {
        prefs(c).edit().putBoolean("hideNotifications", value).apply()
        DuplicateScanCompletion.refreshSyncNotificationVisibility()
        if (value) {
            val manager = c.getSystemService(NotificationManager::class.java)
            // Cancels by both tag and id, so tagged notifications are removed too. Turning hiding
            // off does not bring back notifications that were cancelled.
            manager.activeNotifications
                .filter { it.notification.channelId == "sync_folder_requests" || it.id == 47843 }
                .forEach { notification: StatusBarNotification -> manager.cancel(notification.tag, notification.id) }
        }
    }

    /**
     * "sync" matches anywhere in the title, ignoring case. The four fixed titles must match
     * exactly.
     */
    internal fun syncTitle(title: String): Boolean =
        title.contains("sync", ignoreCase = true) || title in setOf("Device paired", "Device unpaired", "Folder pairing accepted", "Folder pair removed")
}
