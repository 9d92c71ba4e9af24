/*
 * Posts, updates and removes the notification for a plugin operation. Every call uses the same
 * fixed id, so the caller's tag tells operations apart: progress and complete with the same tag
 * replace one another in place, and cancel clears it. Both posting methods return early when
 * notifications can't be posted and register the channels before building. Tapping either
 * notification opens the intent the caller passed.
 */
package app.iso.gk.utils

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.iso.gk.R

object PluginOperationNotifications {
    private const val NOTIFICATION_ID = 47900

    private fun open(context: Context, intent: Intent): PendingIntent = PendingIntent.getActivity(
        context,
        intent.toUri(0).hashCode(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    fun progress(
        context: Context,
        tag: String,
        title: String,
        text: String,
        current: Int = 0,
        total: Int = 0,
        intent: Intent,
    ) {
        if (!DeleteNotificationHelper.canPostNotifications(context)) return
        AppNotifications.register(context)
        // With a total of 0 or less the bar is indeterminate with max 0; current is clamped, so
        // current 7 of total 5 shows 5 of 5.
        val determinate = total > 0
        NotificationCompat.Builder(context, "plugin_progress")
            .setSmallIcon(R.drawable.ic_automation)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(open(context, intent))
            .setProgress(total.coerceAtLeast(0), current.coerceIn(0, total.coerceAtLeast(0)), !determinate)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .build()
            .let { (context.getSystemService(NotificationManager::class.java)).notify(tag, NOTIFICATION_ID, it) }
    }

    fun complete(context: Context, tag: String, title: String, text: String, intent: Intent) {
        if (!DeleteNotificationHelper.canPostNotifications(context)) return
        AppNotifications.register(context)
        // The completion uses its own channel, isn't ongoing, and auto-cancels when tapped,
        // replacing the ongoing progress entry for that tag.
        NotificationCompat.Builder(context, "plugin_complete")
            .setSmallIcon(R.drawable.ic_automation)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(open(context, intent))
            .setAutoCancel(true)
            .build()
            .let { (context.getSystemService(NotificationManager::class.java)).notify(tag, NOTIFICATION_ID, it) }
    }

    /**
     * Unlike posting, cancelling doesn't check permission first.
     */
    fun cancel(context: Context, tag: String) {
        (context.getSystemService(NotificationManager::class.java)).cancel(tag, NOTIFICATION_ID)
    }
}
