/*
 * Keeps an ongoing notification listing queued copy, move and delete batches in step with transfer
 * and sync state, and saves each published list through TransferQueueReceiptStore so that work cut
 * short can be reviewed after a restart. install registers observers that call refresh. refresh
 * runs on the main thread and debounces to publish, which builds the lines, hands the text to a
 * single-thread worker for saving, and then notifies or cancels. showQueue renders the same lines
 * in a bottom sheet. The flags are touched only on the main thread, interruptedPublished only on
 * the worker, and interruptedReceipt is written on the worker and read on the main thread.
 */
package app.iso.gk.utils

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.fragment.app.FragmentActivity
import app.iso.gk.R
import app.iso.gk.sync.SyncActivity
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.offcanvas.GroupedMenuUi
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import java.util.concurrent.Executors

/**
 * Process-owned Android notification surface for queued actions.
 */
object TransferQueueNotifications {

    /**
     * Used both as the notification id and as the PendingIntent request code in builder.
     */
    const val ID = 4203
    private const val INTERRUPTED_ID = 4204
    private var lastPublished: String? = null
    private var refreshScheduled = false
    /**
     * A single thread runs store writes one after another, in the order persist was called, and
     * keeps them off the main thread.
     */
    private val journalWorker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var receiptStore: TransferQueueReceiptStore? = null
    private var receiptRetryScheduled = false
    private var interruptedPublished = ""
    /**
     * Volatile because the worker writes it and render reads it on the main thread.
     */
    @Volatile private var interruptedReceipt = ""

    /** Listener registration is idempotent. */
    private var installed = false

    fun install(application: Application) {
        if (installed) return
        installed = true
        // Persisting an empty snapshot creates the store early, which moves the previous session's
        // pending receipt into interrupted before the first real publish.
        persist(application, "")
        TransferProgress.state.observeForever { refresh(application) }
        SyncActivity.state.observeForever { refresh(application) }
    }

    /**
     * Keeps active transfers whose id MoveQueue still lists as queued; deletes pass even when they
     * are not listed.
     */
    private fun records(): List<TransferProgress.State> {
        val queuedIds = MoveQueue.queuedProgressIds()
        return TransferProgress.activeQueuedTransfers().filter {
            queuedIds.contains(it.id) ||
                it.operation == TransferProgress.Operation.DELETE
        }
    }

    /**
     * The numbering follows the order of records(), starting at 1.
     */
    internal fun lines(): List<String> =
        records().mapIndexed { index, progress ->
            val destination = if (progress.operation == TransferProgress.Operation.DELETE) {
                "From ${progress.from}"
            } else {
                // For a move or copy, "/sdcard/Pictures/a.jpg" shows "/sdcard/Pictures". A bare
                // "a.jpg" has no parent, so the raw path is shown.
                File(progress.to).parentFile?.path?.takeIf { it.isNotBlank() } ?: progress.to
            }
            // Any operation other than COPY or DELETE is labelled Move.
            val operationLabel = when (progress.operation) {
                TransferProgress.Operation.COPY -> "Copy"
                TransferProgress.Operation.DELETE -> "Delete"
                else -> "Move"
            }
            "${index + 1}. $operationLabel · ${progress.files}/${progress.totalFiles} files · ${progress.phase}\n$destination"
        }


    /**
     * Tapping reopens MainActivity with showTransferQueue set. FLAG_UPDATE_CURRENT replaces the
     * extras on the existing PendingIntent for request code ID.
     */
    private fun builder(application: Application) = NotificationCompat.Builder(application, "move_queue")
            .setSmallIcon(R.drawable.ic_move)
            .setOnlyAlertOnce(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(PendingIntent.getActivity(
                application, ID,
                Intent(application, MainActivity::class.java)
                    .putExtra("showTransferQueue", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

    fun notification(application: Application): Notification {
        val queued = lines()
        return builder(application)
            .setContentTitle("Queued actions · ${queued.size} batches")
            .setContentText(queued.firstOrNull()?.replace('\n', ' ') ?: "Finishing transfers…")
            .setStyle(NotificationCompat.InboxStyle()
                .setBigContentTitle("Queued actions · ${queued.size} batches").also { style ->
                    queued.take(6).forEach { style.addLine(it.replace('\n', ' ')) }
                    // The inbox shows at most six lines. For example, 9 batches show 6 lines plus
                    // the summary "3 more waiting batches".
                    if (queued.size > 6) style.setSummaryText("${queued.size - 6} more waiting batches")
                })
            .setOngoing(true)
            .build()
    }

    /** Shows the whole queue in a bottom sheet with one row per batch. */
    fun showQueue(activity: FragmentActivity) {
        if (activity.isFinishing || activity.isDestroyed) return
        val sheet = BottomSheetDialog(activity)
        val page = GroupedMenuUi(activity)
        page.header("Queued actions") { sheet.dismiss() }
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        page.column.addView(list)
        var rendered = ""
        // Both transfer and sync changes refresh the sheet while it remains open.
        lateinit var observer: androidx.lifecycle.Observer<TransferProgress.State?>
        lateinit var syncObserver: androidx.lifecycle.Observer<SyncActivity.State>
        fun render() {
            val queued = records()
            val items = lines()
            val text = items.joinToString("\n") + interruptedReceipt
            // Skips a rebuild when the text is unchanged. On the first call childCount is 0, so
            // the list is always built once.
            if (text == rendered && list.childCount > 0) return
            rendered = text
            list.removeAllViews()
            if (items.isEmpty()) list.addView(TextView(activity).apply {
                this.text = "No actions are waiting."; textSize = 16f; setPadding(16, 16, 16, 16)
            })
            if (interruptedReceipt.isNotBlank()) list.addView(TextView(activity).apply {
                this.text = "Previous session — review before retrying\nSome files may already have moved.\n\n$interruptedReceipt"
                textSize = 14f; setPadding(16, 16, 16, 16)
            })
            // records() and lines() are read separately; zip pairs them by index and stops at the
            // shorter list.
            queued.zip(items).forEach { (progress, line) ->
                list.addView(TextView(activity).apply {
                    this.text = line; textSize = 15f; setPadding(16, 16, 16, 16); isFocusable = true
                    setOnClickListener { TransferProgress.reveal(); ActiveOperationDock.openTransferProgress(progress.id); sheet.dismiss() }
                })
            }
        }
        observer = androidx.lifecycle.Observer<TransferProgress.State?> { render() }
        syncObserver = androidx.lifecycle.Observer<SyncActivity.State> { render() }
        TransferProgress.state.observe(activity, observer)
        SyncActivity.state.observe(activity, syncObserver)
        sheet.setContentView(page.scroll)
        // The observers are bound to the activity lifecycle, but they are removed here as well so
        // a dismissed sheet stops rendering.
        sheet.setOnDismissListener {
            TransferProgress.state.removeObserver(observer)
            SyncActivity.state.removeObserver(syncObserver)
        }
        sheet.setOnShowListener { sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED }
        render(); sheet.show()
    }
    /**
     * Runs on journalWorker. The store is created lazily there, so only that thread ever touches
     * it.
     */
    private fun persist(application: Application, text: String) = journalWorker.execute {
        try {
            val receipts = receiptStore ?: TransferQueueReceiptStore(application).also { receiptStore = it }
            receipts.writeSnapshot(text)
            interruptedReceipt = receipts.interrupted
            val review = receipts.interrupted
            // Posts the review notification once for each distinct interrupted text.
            if (review.isNotBlank() && review != interruptedPublished) {
                interruptedPublished = review
                main.post {
                    val note = builder(application)
                        .setContentTitle("Unfinished actions need review")
                        .setContentText("The app restarted. Check these destinations before retrying.")
                        .setStyle(NotificationCompat.BigTextStyle().bigText("Some files may already have moved. Review before retrying.\n\n$review"))
                        .setOngoing(false).setAutoCancel(true).build()
                    runCatching { application.getSystemService(NotificationManager::class.java).notify(INTERRUPTED_ID, note) }
                }
            }
        } catch (error: Exception) {
            // Retry the receipt write after a delay.
            AppDiagnostics.report("TransferQueueNotifications.receipt", error)
            // Hops to the main thread, which owns receiptRetryScheduled. Repeated failures
            // schedule only one refresh, 5 s later.
            main.post { if (!receiptRetryScheduled) {
                receiptRetryScheduled = true
                main.postDelayed({ receiptRetryScheduled = false; refresh(application) }, 5_000)
            } }
        }
    }

    fun refresh(application: Application) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { refresh(application) }
            return
        }
        // Calls within 500 ms collapse into a single publish.
        if (refreshScheduled) return
        refreshScheduled = true
        main.postDelayed({ refreshScheduled = false; publish(application) }, 500)
    }

    private fun publish(application: Application) {
        val items = lines()
        val text = items.joinToString("\n\n")
        // While a retry is pending, saving is skipped until the delayed refresh clears the flag.
        if (!receiptRetryScheduled) persist(application, text)
        val manager = application.getSystemService(NotificationManager::class.java)
        // Non-null means the notification should be visible, either because batches are listed or
        // because MoveQueue still counts pending items. With no lines it stands for "Finishing
        // transfers…".
        val published = (items.isNotEmpty() || MoveQueue.pendingCount > 0).let { visible ->
            visible.takeIf { it }?.let { text.ifEmpty { "Finishing transfers…" } }
        }
        // Unchanged text does not re-post the notification.
        if (published == lastPublished) return
        // lastPublished changes only when notify succeeds, so a failed post is tried again on the
        // next publish.
        if (published != null) runCatching { manager.notify(ID, notification(application)) }
            .onSuccess { lastPublished = published }
        else {
            manager.cancel(ID); lastPublished = null
        }
    }
}
