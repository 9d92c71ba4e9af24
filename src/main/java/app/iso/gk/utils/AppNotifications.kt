/*
 * Creates the app's notification channels and posts notifications only when the platform lets the
 * app do so. register builds every channel in one batch through the helper channel, which maps the
 * important flag to default importance with the default notification sound, and otherwise to low
 * importance with no sound. The constants name channels that other code posts to, and the rest are
 * written as literals inside register. post returns whether the notification was handed to the
 * system, so callers can tell when nothing was shown.
 */
package app.iso.gk.utils

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

// Notification channels and a permission-aware post helper.
object AppNotifications {
    const val EDIT_PROGRESS = "editor_processing"
    const val EDIT_COMPLETE = "editor_complete"
    const val PLUGIN_PROGRESS = "plugin_progress"
    const val PLUGIN_COMPLETE = "plugin_complete"
    /**
     * Matches the literal "duplicate_scan_complete" used in register, so both refer to one
     * channel.
     */
    const val SCAN_COMPLETE = "duplicate_scan_complete"
    const val DELETE_COMPLETE = "delete_complete"
    const val TRANSFER_FAILURE = "transfer_failure"
    /**
     * On Android 13 and later a missing POST_NOTIFICATIONS grant returns false before notify is
     * tried.
     */
    fun post(context: Context, id: Int, notification: Notification): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return false
        // A SecurityException from notify is turned into false as well, so callers only ever see a
        // boolean.
        return try {
            NotificationManagerCompat.from(context).notify(id, notification)
            true
        } catch (_: SecurityException) {
            false
        }
    }

    fun register(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Channels are created in one call, so register can run at each start without first
        // checking which channels exist.
        manager.createNotificationChannels(listOf(
            channel("device_sync", "Device sync progress", "Incoming and outgoing sync progress. Tap to return to Sync."),
            channel("sync_folder_requests", "Sync folder invitations", "Choose a destination for a folder shared by a paired device.", important = true),
            channel(EDIT_PROGRESS, "Media editing progress", "Background photo and video processing progress."),
            channel(EDIT_COMPLETE, "Media editing completed", "Completed media processing and errors requiring attention.", important = true),
            channel("duplicate_scan", "Duplicate scan progress", "Ongoing scans and cancellation. Progress stays silent."),
            channel("duplicate_scan_complete", "Duplicate scan results", "A scan has finished. Tap to review its results.", important = true),
            channel("delete_progress", "Deletion progress", "Progress while files are recycled or deleted."),
            channel(DELETE_COMPLETE, "Deletion completed", "A delete or recycle operation has finished.", important = true),
            channel("move_progress", "Move and copy progress", "Progress for file transfers."),
            channel("move_queue", "Transfer queue", "Background transfers waiting or running."),
            channel("move_receipts", "Completed transfers and auto-organize", "Receipts for successful moves, copies, and automatic organization.", important = true),
            channel(TRANSFER_FAILURE, "Transfer problems", "Moves or copies that need your attention.", important = true),
            channel(PLUGIN_PROGRESS, "Plugin progress", "Progress for optional tools such as Cache Cleaner and Delete Empty Folders."),
            channel(PLUGIN_COMPLETE, "Plugin completed", "Completed optional tools and problems requiring attention.", important = true)
        ))
    }

    /**
     * The important flag picks both the importance and whether a sound is set, so the two always
     * change together.
     */
    private fun channel(id: String, name: String, description: String, important: Boolean = false) =
        NotificationChannel(id, name, if (important) NotificationManager.IMPORTANCE_DEFAULT else NotificationManager.IMPORTANCE_LOW).apply {
            this.description = description
            // Low channels get a null sound but still receive notification-usage audio attributes.
            setSound(if (important) RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) else null,
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
        }
}
