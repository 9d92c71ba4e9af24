/*
 * Posts one delete notification whose content moves from progress to completion or cancellation,
 * because every builder is posted under NOTIFICATION_ID and replaces the previous one. Each show
 * method sets text and flags, then passes the builder to post. post checks permission, sets the
 * accent color, calls AppNotifications.register and posts. cancel removes whichever state is
 * showing.
 */
package app.iso.gk.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.iso.gk.R
import kotlin.ranges.coerceAtLeast

object DeleteNotificationHelper {

    private const val CHANNEL_ID = "delete_progress"
    /**
     * Shared by every post and by cancel, so each new state replaces the entry already shown.
     */
    const val NOTIFICATION_ID = 4201

    fun showProgress(
        context: Context,
        deleted: Int,
        total: Int,
        indeterminate: Boolean = false
    ) {
        // A total of 0 or 1 uses the wording without counts; total 5 with deleted 2 fills in both
        // numbers.
        val text = if (total <= 1) {
            context.getString(R.string.delete_notification_single_progress)
        } else {
            context.getString(R.string.delete_notification_progress, deleted, total)
        }
        // Ongoing and alert-once keep repeated updates pinned and silent. The bar's max is raised
        // to at least 1 and its progress to at least 0, so total 0 with deleted -1 draws a 0-of-1
        // bar.
        val builder = NotificationCompat.Builder(
            context,
            CHANNEL_ID
        )
            .setSmallIcon(R.drawable.ic_delete)
            .setContentTitle(context.getString(R.string.delete_notification_title))
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setProgress(total.coerceAtLeast(1), deleted.coerceAtLeast(0), indeterminate)
        post(context, builder)
    }

    fun showComplete(context: Context, total: Int) {
        // total both picks the plural form and fills its number.
        val text = context.resources.getQuantityString(
            R.plurals.delete_notification_complete,
            total,
            total
        )
        // Uses the delete_complete channel but the same notification id, so it replaces the
        // progress entry; auto-cancel dismisses it on tap.
        val builder = NotificationCompat.Builder(
            context,
            "delete_complete"
        )
            .setSmallIcon(R.drawable.ic_delete)
            .setContentTitle(context.getString(R.string.delete_notification_title))
            .setContentText(text)
            .setOngoing(false)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        post(context, builder)
    }

    fun showCanceled(context: Context) {
        val builder = NotificationCompat.Builder(
            context,
            CHANNEL_ID
        )
            .setSmallIcon(R.drawable.ic_delete)
            .setContentTitle(context.getString(R.string.delete_notification_title))
            .setContentText(context.getString(R.string.delete_notification_canceled))
            .setOngoing(false)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        post(context, builder)
    }

    fun cancel(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    private fun post(context: Context, builder: NotificationCompat.Builder) {
        // Without permission it returns before registering or building anything.
        if (!canPostNotifications(context)) return
        builder.setColor(0xFFE53935.toInt())
        createChannel(context)
        // Any exception from posting is caught and dropped, so callers never see it.
        runCatching {
            AppNotifications.post(context, NOTIFICATION_ID, builder.build())
        }
    }

    /**
     * Below Android 13 no runtime permission exists, so this is true; from 13 on,
     * POST_NOTIFICATIONS must be granted.
     */
    fun canPostNotifications(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

    private fun createChannel(context: Context) = AppNotifications.register(context)
}
