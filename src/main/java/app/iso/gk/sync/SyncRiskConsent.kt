/*
 * Keeps pending approval requests for incoming file batches in memory and asks the user through a
 * notification and a modal dialog on the resumed activity. create registers a request and posts
 * its notification and dialog to the main thread. answer, close and the expiry check in status set
 * a request's decision, and answer and close then post a UI cleanup followed by show for the next
 * pending request. Lifecycle callbacks keep the resumed activity in a weak reference, so the
 * dialog appears on resume and is dismissed on pause. install must run before create, because the
 * notification and cleanup paths use the stored application.
 */
package app.iso.gk.sync

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.format.Formatter
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat

import app.iso.gk.R
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.AppLock

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * An in-memory approval of incoming file batches, asked for through a notification
 * and a dialog in the foreground activity.
 */
internal object SyncRiskConsent : Application.ActivityLifecycleCallbacks {
    /**
     * The decision moves from pending to accepted, skipped or closed, and expires is fixed 600,000
     * ms of elapsed realtime after construction, so device sleep counts toward it.
     */
    class Request(val peer: String, val device: String, val batch: SyncRiskBatch) {
        val id = UUID.randomUUID().toString()
        val files get() = batch.files
        val expires = SystemClock.elapsedRealtime() + SyncRiskBatch.approvalMillis
        @Volatile var decision = "pending"
            internal set
    }

    private lateinit var application: Application
    private val pending = ConcurrentHashMap<String, Request>()
    /**
     * dialog and shown are read and written only from main-thread paths: posted runnables and
     * lifecycle callbacks.
     */
    private var dialog: AlertDialog? = null
    private var shown: String? = null
    private val main = Handler(Looper.getMainLooper())

    fun install(app: Application) {
        application = app
        app.registerActivityLifecycleCallbacks(this)
    }

    fun create(peer: String, device: String, files: List<SyncRiskBatch.File>) =
        Request(peer, device, SyncRiskBatch(files)).also {
            pending[it.id] = it
            // create may run on any thread, so the notification and view work is posted to the
            // main looper.
            main.post { notify(it); show() }
        }

    fun status(r: Request): String {
        // Expiry is applied lazily. For example, a request created at 1,000 ms expires at 601,000,
        // and a query at 601,000 turns it into skipped.
        if (r.decision == "pending" && SystemClock.elapsedRealtime() >= r.expires) answer(r, false)
        return r.decision
    }

    fun answer(r: Request, accept: Boolean) {
        // The lock makes check-then-set atomic, so when expiry and a button press race, the first
        // one decides.
        synchronized(r) {
            if (r.decision != "pending") return
            // Pressing Accept after expires still records skipped.
            r.decision = if (accept && SystemClock.elapsedRealtime() < r.expires) "accepted" else "skipped"
        }
        main.post { clearUi(r); show() }
    }

    fun close(r: Request?) {
        if (r == null) return
        // After removal, show and notify ignore the request, and "closed" overrides any earlier
        // decision, so permits returns false afterwards.
        pending.remove(r.id)
        synchronized(r) { r.decision = "closed" }
        main.post { clearUi(r); show() }
    }

    /**
     * Calling status here means an expired request cannot pass.
     */
    fun permits(r: Request?, path: String, hash: String, size: Long) =
        r != null && status(r) == "accepted" && r.batch.permits(path, hash, size)

    private fun clearUi(r: Request) {
        application.getSystemService(NotificationManager::class.java).cancel(r.id, 47849)
        if (shown == r.id) { dialog?.dismiss(); dialog = null; shown = null }
    }

    private fun notify(r: Request) {
        // The posted runnable may run after the request was answered or closed, and then no
        // notification is raised.
        if (pending[r.id] !== r || r.decision != "pending") return
        val manager = application.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel("sync_file_approval", "Sync file approval", NotificationManager.IMPORTANCE_DEFAULT))
        val content = PendingIntent.getActivity(application, r.id.hashCode(),
            Intent(application, MainActivity::class.java)
                .putExtra("showDeviceSync", true)
                .putExtra("sync.peer", r.peer)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Any exception from notify is discarded so the posted runnable does not crash the main
        // thread.
        runCatching {
            manager.notify(r.id, 47849,
                NotificationCompat.Builder(application, "sync_file_approval")
                    .setSmallIcon(R.drawable.ic_move)
                    .setContentTitle("Review incoming scripts or apps")
                    .setContentText("${r.device} · ${r.files.size} files need your approval")
                    .setContentIntent(content).setAutoCancel(true).build())
        }
    }

    private fun show() {
        val activity = foreground.get() ?: return
        // Only one dialog exists at a time, and none is shown while the app is locked or the
        // activity is going away.
        if (activity.isFinishing || activity.isDestroyed || !AppLock.canAccess(activity) || dialog != null) return
        // ConcurrentHashMap iteration order is not arrival order, so among several pending
        // requests the one shown is not necessarily the oldest.
        val request = pending.values.firstOrNull { status(it) == "pending" } ?: return
        shown = request.id
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 16)
        }
        layout.addView(TextView(activity).apply {
            text = "${request.device} wants to transfer scripts or installable apps. " +
                "Accept saves these files only; it does not run or install them. Skip keeps the originals " +
                "and continues ordinary files. This choice applies to this batch."
        })
        layout.addView(ListView(activity).apply {
            adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1,
                request.files.map { "${it.path} · ${Formatter.formatFileSize(activity, it.size)}" })
        }, LinearLayout.LayoutParams(-1, (activity.resources.displayMetrics.heightPixels * 0.35f).toInt()))
        val created = MaterialAlertDialogBuilder(activity)
            .setTitle("Accept incoming files?")
            .setView(layout)
            .setNegativeButton("Skip") { _, _ -> answer(request, false) }
            .setPositiveButton("Accept") { _, _ -> answer(request, true) }
            .setCancelable(false).create()
        created.show(); dialog = created
    }

    private var foreground = WeakReference<Activity>(null)
    override fun onActivityResumed(activity: Activity) { foreground = WeakReference(activity); show() }
    /**
     * Pausing dismisses the dialog without answering, so an unexpired request is offered again on
     * the next resume.
     */
    override fun onActivityPaused(activity: Activity) {
        if (foreground.get() === activity) {
            foreground.clear()
            dialog?.dismiss(); dialog = null; shown = null
        }
    }
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
