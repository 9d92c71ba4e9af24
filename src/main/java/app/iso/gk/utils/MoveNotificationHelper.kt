/*
 * Shows one throttled, ongoing progress notification for a move or copy, and separate receipt
 * notifications for completions and failures. Each receipt is saved as JSON under its id in the
 * "pending_move_receipts" preferences before it is posted. The entry is removed only after
 * AppNotifications.post succeeds, so flushReceipts can retry any that are left. postSavedReceipt
 * spaces deliveries on a main-looper handler using the shared nextReceipt slot and the scheduled
 * set, both guarded by locking this object. Receipt ids come from a counter that starts at 10_001,
 * so they never collide with the progress id.
 */
package app.iso.gk.utils

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.iso.gk.R
import app.iso.gk.ui.MainActivity
import org.json.JSONObject

/**
 * Progress and receipt notifications for media transfers. Progress updates are
 * throttled and share one reserved id; every receipt gets its own id so a new
 * result never replaces an unread one. Receipts are stored until they are posted.
 */
object MoveNotificationHelper {

    /**
     * Shared by showProgress, showCanceled and the cancel in showComplete. Each call replaces or
     * removes the same notification. It is also the request code of the progress PendingIntent.
     */
    private const val NOTIFICATION_ID = 4_202
    private const val CHANNEL_ID = "move_progress"

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Holds the elapsedRealtime of the last accepted progress update. It starts at 0, so the first
     * update passes.
     */
    private var lastProgress = 0L
    private const val PROGRESS_THROTTLE_MS = 1_000L
    private const val RECEIPT_GAP_MS = 1_000L
    // global earliest-post time, so consecutive receipts are posted at least a gap apart
    private var nextReceipt = 0L
    // ids with a pending delivery, so a receipt is not scheduled twice
    private val scheduled = mutableSetOf<Int>()
    /**
     * Updates the transfer-progress notification at most once per interval
     * (~1 s).
     *
     * [copy] reuses this same notification for the copy operation, titled
     * "Copying media" instead of the move title.
     */
    fun showProgress(context: Context, moved: Int, total: Int, albumName: String, copy: Boolean = false) {
        // The check and the set happen under one lock, so concurrent callers cannot both pass
        // within a window. For example, updates at 5000 and 5600 ms: the second is dropped, and
        // the next one passes at 6000. A dropped update is not retried later.
        synchronized(this) {
            val now = SystemClock.elapsedRealtime()
            if (now - lastProgress < PROGRESS_THROTTLE_MS) return
            lastProgress = now
        }

        // The progress bar uses total coerced to at least 1 and moved to at least 0. A zero total
        // therefore still gives a valid determinate bar.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_move)
            .setContentTitle(
                if (copy) {
                    "Copying media"
                } else {
                    context.getString(R.string.move_notification_title)
                }
            )
            .setContentText(
                if (copy) {
                    "Copying $total files to $albumName"
                } else {
                    context.getString(R.string.move_notification_progress, total, albumName)
                }
            )
            .setSubText(context.getString(R.string.move_notification_count, moved, total))
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    NOTIFICATION_ID,
                    Intent(context, MainActivity::class.java)
                        .putExtra("showTransferProgress", true)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setProgress(total.coerceAtLeast(1), moved.coerceAtLeast(0), false)
        // The builder is passed unbuilt. post builds it only after the permission check passes.
        post(context, notification)
    }

    /**
     * The progress notification is removed before any receipt. A copy that moved nothing posts no
     * receipt. A move always goes through showReceipt, which itself returns when the count is
     * zero.
     */
    fun showComplete(context: Context, moved: Int, albumName: String, copy: Boolean = false) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        if (copy && moved > 0) {
            saveAndPostReceipt(context, newReceiptId(context),
                "Copied $moved ${if (moved == 1) "file" else "files"}",
                "$moved$albumName")
        } else if (!copy) {
            showReceipt(context, mapOf(albumName to moved), automated = false)
        }
    }

    /**
     * Ids are autoincrement so each receipt persists as its own notification,
     * starting above 10_000.
     */
    fun newReceiptId(context: Context): Int = synchronized(MoveNotificationHelper) {
        // The read, increment and write happen under the object lock. apply updates the in-memory
        // preferences at once, so the next call sees the new value even before the disk write
        // finishes.
        val prefs = context.getSharedPreferences("move_receipts", Context.MODE_PRIVATE)
        val next = prefs.getInt("next_id", 10_000) + 1
        prefs.edit().putInt("next_id", next).apply()
        next
    }

    /**
     * Notifies about successful moves with a per-album breakdown. Does nothing
     * when nothing was moved. Automated receipts also mark auto-organize
     * activity as unread.
     */
    fun showReceipt(
        context: Context,
        destinations: Map<String, Int>,
        automated: Boolean,
        receiptId: Int = newReceiptId(context)
    ) {
        // Non-positive counts are dropped before summing. For example, {A=3, B=0, C=2} gives count
        // 5 and two detail lines, the value followed by the key for A and for C. The default
        // receiptId has already been drawn from the counter even when this then returns early.
        val clean = destinations.filterValues { it > 0 }
        val count = clean.values.sum()
        if (count == 0) return
        // Automated receipts mark auto-organize activity unread even if posting is later blocked.
        if (automated) AutoOrganizeActivity.unread(context, true)

        saveAndPostReceipt(
            context,
            receiptId,
            if (automated) {
                "Auto-organize: moved $count ${if (count == 1) "file" else "files"}"
            } else {
                "Moved $count ${if (count == 1) "file" else "files"}"
            },
            clean.entries.joinToString("\n") { "${it.value}${it.key}" }
        )
    }

    /** Posts a failure receipt on its own channel. */
    fun showFailure(context: Context, count: Int, album: String, copy: Boolean = false) {
        // A separate channel lets failures be muted or enabled independently of ordinary receipts.
        saveAndPostReceipt(
            context,
            newReceiptId(context),
            if (copy) "Copy needs attention" else "Move needs attention",
            "$count files could not be ${if (copy) "copied" else "moved"}$album. Their originals were kept. Check folder access and available storage.",
            channel = "transfer_failure"
        )
    }

    /**
     * Stores the receipt before posting, so [flushReceipts] can post it later
     * if this delivery does not happen.
     */
    private fun saveAndPostReceipt(
        context: Context,
        id: Int,
        title: String,
        details: String,
        channel: String = "move_receipts"
    ) {
        // The time is captured at save, so a receipt posted later by flushReceipts still shows
        // when the transfer ended.
        val record = JSONObject()
            .put("title", title)
            .put("details", details)
            .put("time", System.currentTimeMillis())
            .put("channel", channel)
        // The record is stored even when notifications are disabled. It stays pending until a
        // later flush succeeds.
        context.getSharedPreferences("pending_move_receipts", Context.MODE_PRIVATE)
            .edit().putString(id.toString(), record.toString()).apply()
        postSavedReceipt(context, id, record)
    }

    /**
     * Checks permission, the app-wide switch and the channel importance in turn. A channel that
     * does not exist yet counts as enabled.
     */
    fun receiptsEnabled(context: Context, channel: String = "move_receipts"): Boolean {
        if (!canPostNotifications(context)) return false
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        val manager = context.getSystemService(NotificationManager::class.java)
        val ch = manager.getNotificationChannel(channel) ?: return true
        return ch.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * Every pending entry is retried. A non-numeric key or unparsable JSON is swallowed by
     * runCatching, and ids already scheduled are skipped in postSavedReceipt.
     */
    fun flushReceipts(context: Context) {
        context.getSharedPreferences("pending_move_receipts", Context.MODE_PRIVATE).all
            .forEach { (key, value) ->
                runCatching { postSavedReceipt(context, key.toInt(), JSONObject(value as String)) }
            }
    }

    private fun postSavedReceipt(context: Context, id: Int, record: JSONObject) {
        val channel = record.optString("channel", "move_receipts")
        if (!receiptsEnabled(context, channel)) return
        val delay = synchronized(MoveNotificationHelper) {
            // synchronized is inline, so this return leaves postSavedReceipt entirely and
            // schedules nothing.
            if (!scheduled.add(id)) return // already scheduled, do not push it out again
            // reserve a distinct slot one gap after the previous one; even a
            // lone result waits one gap
            val now = android.os.SystemClock.uptimeMillis()
            // For example, nextReceipt=0 and now=5000 give a slot at 6000 and a delay of 1000. A
            // second call at 5200 gets 7000 and a delay of 1800. uptimeMillis is the clock that
            // postDelayed uses.
            nextReceipt = maxOf(nextReceipt, now) + RECEIPT_GAP_MS
            nextReceipt - now
        }
        // The delayed runnable keeps the application context rather than the caller's.
        val appContext = context.applicationContext
        handler.postDelayed({
            // The id is released before delivery. A failed delivery can then be rescheduled by a
            // later flush.
            synchronized(MoveNotificationHelper) { scheduled.remove(id) }
            deliverReceipt(appContext, id, record)
        }, delay)
    }

    private fun deliverReceipt(context: Context, id: Int, record: JSONObject) {
        val channel = record.optString("channel", "move_receipts")
        // Checked again because permission or channel settings can change during the delay. A
        // blocked receipt stays saved.
        if (!receiptsEnabled(context, channel)) {
            LibraryDebugLog.mark(context, "move.receipt.blocked", "$id notification_permission_or_channel")
            return
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        AppNotifications.register(context)
        // The receipt id is the request code, so each receipt keeps its own intent.
        val content = PendingIntent.getActivity(
            context, id,
            Intent(context, MainActivity::class.java)
                .putExtra("app.iso.gk.START_ALBUMS_TAB", true),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(
            context, record.optString("channel", "move_receipts")
        )
            .setSmallIcon(R.drawable.ic_move)
            .setContentTitle(record.getString("title"))
            .setContentText(record.getString("details"))
            .setStyle(NotificationCompat.BigTextStyle().bigText(record.getString("details")))
            .setWhen(record.getLong("time"))
            .setShowWhen(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(content)
            .setAutoCancel(true)
            .build()
        runCatching {
            // check turns a false result into an exception. A refused post and a thrown error both
            // reach onFailure and keep the saved record.
            check(AppNotifications.post(context, id, notification)) { "Notification permission unavailable" }
        }.onSuccess {
            // Removal happens only here, after a successful post.
            context.getSharedPreferences("pending_move_receipts", Context.MODE_PRIVATE)
                .edit().remove(id.toString()).apply()
            LibraryDebugLog.mark(context, "move.receipt.posted", "$id")
        }.onFailure {
            LibraryDebugLog.mark(context, "move.receipt.failed", "$id ${it.javaClass.simpleName}")
        }
    }

    /**
     * Reuses the progress id, so the ongoing notification is replaced by a dismissible one. This
     * bypasses the progress throttle.
     */
    fun showCanceled(context: Context, copy: Boolean = false) {
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_move)
            .setContentTitle(
                if (copy) {
                    "Copy media"
                } else {
                    context.getString(R.string.move_notification_title)
                }
            )
            .setContentText(
                if (copy) {
                    "Copy canceled"
                } else {
                    context.getString(R.string.move_notification_canceled)
                }
            )
            .setOngoing(false)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        post(context, notification)
    }

    private fun post(context: Context, builder: NotificationCompat.Builder) {
        // Without permission, progress and cancel notices are dropped and not stored for later.
        if (!canPostNotifications(context)) return

        createChannel(context)

        // Errors while posting are swallowed, so a failed progress update never interrupts the
        // transfer.
        runCatching {
            AppNotifications.post(context, NOTIFICATION_ID, builder.build())
        }
    }

    /**
     * Before API 33 (TIRAMISU) there is no runtime notification permission, so the check passes.
     */
    private fun canPostNotifications(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    private fun createChannel(context: Context) = AppNotifications.register(context)
}
