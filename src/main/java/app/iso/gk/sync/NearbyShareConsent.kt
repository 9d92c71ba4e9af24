/*
 * Gathers receive requests keyed by source and, on the main thread, posts a notification for each
 * and shows at most one dialog at a time over the resumed activity. Answering or closing a request
 * completes its future, removes it only if it is still the entry for its source, clears its
 * notification and dialog, then tries the next pending one. install must run before request or
 * close, since they use the lateinit application.
 */
package app.iso.gk.sync

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import app.iso.gk.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.lang.ref.WeakReference
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future

/**
 * Asks the user whether to receive a nearby Quick Share from an unpaired device: a dialog over the
 * foreground activity, with a notification that opens the app while none is shown.
 */
object NearbyShareConsent : Application.ActivityLifecycleCallbacks {
    /**
     * The answer future completes once; later decide calls have no effect because complete on a
     * finished future is ignored.
     */
    class Request(
        val source: String,
        val name: String,
        val count: Int,
        val comparison: String,
        val valid: () -> Boolean,
    ) {
        private val decision = CompletableFuture<Boolean>()
        val answer: Future<Boolean> get() = decision
        /**
         * Accept is granted only if valid still holds: accepting while valid throws or returns
         * false completes with false.
         */
        internal fun decide(accept: Boolean) = decision.complete(accept && runCatching(valid).getOrDefault(false))
    }

    private lateinit var application: Application
    /**
     * A newer request from the same source replaces the older entry, which stays undecided until
     * close is called for it.
     */
    private val pending = ConcurrentHashMap<String, Request>()
    private val main = Handler(Looper.getMainLooper())
    private var foreground = WeakReference<Activity>(null)
    /**
     * The dialog and shown fields are read and written only on the main thread, through posted
     * tasks, lifecycle callbacks and button clicks.
     */
    private var dialog: AlertDialog? = null
    private var shown: Request? = null

    fun install(app: Application) {
        application = app
        app.registerActivityLifecycleCallbacks(this)
    }

    fun request(r: Request) {
        pending[r.source] = r
        // The notification and dialog are built on the main thread; notify skips requests already
        // replaced or decided by then.
        main.post { notify(r); show() }
    }

    /** Ends the request; an unanswered one counts as declined. */
    fun close(r: Request) {
        // The two-argument remove leaves a newer request under the same source in place.
        pending.remove(r.source, r)
        r.decide(false)
        main.post { clearUi(r); show() }
    }

    private fun answer(r: Request, accept: Boolean) {
        r.decide(accept)
        pending.remove(r.source, r)
        clearUi(r)
        show()
    }

    private fun clearUi(r: Request) {
        // This uses the same tag and id as notify, so only this source's notification is
        // cancelled.
        application.getSystemService(NotificationManager::class.java).cancel(r.source, 47862)
        if (shown === r) { dialog?.dismiss(); dialog = null; shown = null }
    }

    private fun notify(r: Request) {
        if (pending[r.source] !== r || r.answer.isDone) return
        val manager = application.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("nearby_share", "Nearby Quick Share", NotificationManager.IMPORTANCE_HIGH))
        // Without a launch intent, no notification is posted, but the dialog can still appear.
        val open = application.packageManager.getLaunchIntentForPackage(application.packageName) ?: return
        runCatching {
            manager.notify(r.source, 47862,
                NotificationCompat.Builder(application, "nearby_share")
                    .setSmallIcon(R.drawable.ic_share)
                    .setContentTitle("Receive from ${r.name}?")
                    .setContentText("${r.count} items · code ${r.comparison}")
                    .setContentIntent(PendingIntent.getActivity(application, r.source.hashCode(), open,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                    .setAutoCancel(true).build())
        }
    }

    private fun show() {
        val activity = foreground.get() ?: return
        // An existing dialog blocks a second one; the next request appears after this one is
        // answered or cleared.
        if (activity.isFinishing || activity.isDestroyed || dialog != null) return
        // A request whose session ended is declined instead of shown.
        pending.values.filter { !runCatching(it.valid).getOrDefault(false) }
            .forEach { r -> r.decide(false); pending.remove(r.source, r); clearUi(r) }
        // ConcurrentHashMap gives no ordering, so the request shown is not necessarily the
        // earliest.
        val request = pending.values.firstOrNull() ?: return
        shown = request
        dialog = MaterialAlertDialogBuilder(activity)
            .setTitle("Receive from ${request.name}?")
            .setMessage("${request.name} wants to send ${request.count} items. Accept only if the other device shows the same code:\n\n${request.comparison}")
            .setNegativeButton("Decline") { _, _ -> answer(request, false) }
            .setPositiveButton("Accept") { _, _ -> answer(request, true) }
            .setCancelable(false).create().also { it.show() }
    }

    override fun onActivityResumed(activity: Activity) { foreground = WeakReference(activity); show() }
    /**
     * Only the tracked activity's pause counts, so a pause from another activity leaves the dialog
     * up.
     */
    override fun onActivityPaused(activity: Activity) {
        if (foreground.get() === activity) {
            foreground.clear()
            // No decision: the request is shown again on the next resume.
            dialog?.dismiss(); dialog = null; shown = null
        }
    }
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
