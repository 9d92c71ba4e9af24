/*
 * Shows bottom banners in whichever activity is resumed. There are three kinds: a one-at-a-time
 * pairing receipt, a live sync or Quick Share progress panel, and a queue of completion notices
 * such as scan results, saved files, transfers and automation choices. Every state change ends in
 * show(), which picks what to display in this order: pairing receipt first, then the progress
 * panel, then the head of the pending queue. A generation counter makes timers and page rotations
 * from torn-down banners do nothing. install() must run once to register the lifecycle callbacks
 * and the sync-state observer, and pausing the host removes every view while keeping the queue for
 * the next resume.
 */
package app.iso.gk.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.format.Formatter
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity

import app.iso.gk.R
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.NearbyShare
import app.iso.gk.sync.QuickShareTransfers
import app.iso.gk.sync.QuickTapTransfer
import app.iso.gk.sync.SyncActivity
import app.iso.gk.sync.SyncDiagnostics
import app.iso.gk.sync.SyncFileTrace
import app.iso.gk.sync.SyncPairBannerClock
import app.iso.gk.sync.SyncPeers
import app.iso.gk.sync.SyncPreferences
import app.iso.gk.sync.syncPairProgressLabel
import app.iso.gk.sync.syncProgressFolder
import app.iso.gk.ui.AppUnlockActivity
import app.iso.gk.ui.DuplicateFolderPickerActivity
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.SharedOperationProgressBar
import app.iso.gk.ui.edit.PhotoEditActivity
import app.obvoto.shared.controls.DialogPlugin
import app.obvoto.shared.controls.DialogStage
import app.obvoto.shared.controls.operationProgressFraction
import app.obvoto.shared.screens.SyncProgressLine
import app.obvoto.shared.screens.SyncProgressMark
import app.obvoto.shared.screens.showSyncFolderCount
import app.obvoto.shared.screens.syncCheckingDetail
import app.obvoto.shared.screens.syncIsChecking
import app.obvoto.shared.screens.syncProgressDetailsLine
import app.obvoto.shared.screens.syncProgressLineOrder

import com.google.android.material.color.MaterialColors

import java.io.File
import java.lang.ref.WeakReference
import java.text.NumberFormat
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicLong

import kotlin.math.ceil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as the activity lifecycle callback, so the resumed activity becomes the banner host. Most
 * entry points either post to the main-looper handler or assert the main looper, because the queue
 * and views are not synchronized.
 */
object DuplicateScanCompletion : Application.ActivityLifecycleCallbacks {
    /**
     * Makes install() idempotent, so the callbacks and the LiveData observer are registered only
     * once.
     */
    private var installed = false
    /**
     * Carries queue work such as enqueue, show and removal posts; onActivityPaused does not clear
     * it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Used only for page rotation and auto-dismiss timers, so onActivityPaused can clear it
     * wholesale without dropping queued enqueue or show posts.
     */
    private val visualHandler = Handler(Looper.getMainLooper())
    /**
     * A FIFO of notices; while popup is non-null, the head is the one on screen. enqueue keeps it
     * at no more than 20 entries.
     */
    private val pending = ArrayDeque<Summary>()
    /**
     * Handle of the attached notice banner; null means no notice is showing, so show() may attach
     * the head.
     */
    private var popup: BottomBannerStack.Handle? = null
    /**
     * Held weakly so a paused activity is not retained; cleared on pause, and show() does nothing
     * while it is empty.
     */
    private var foreground = WeakReference<Activity?>(null)
    /**
     * Bumped whenever the current notice is torn down. Timers capture it as a token and do nothing
     * if it changed. For example, a banner shown with token 5 is dismissed by the user, the
     * counter becomes 6, and its 15 s timer sees 6 ≠ 5 and skips dismissCurrent.
     */
    private var generation = 0L
    /**
     * Weak reference to the pairing banner; a non-null value blocks showPair from adding a second
     * one.
     */
    private var pairViewReference = WeakReference<View?>(null)
    private var pairView: View?
        get() = pairViewReference.get()
        set(value) { pairViewReference = WeakReference(value) }
    /**
     * Weak reference to the progress panel, which is built once per transfer and then only
     * updated.
     */
    private var syncViewReference = WeakReference<View?>(null)
    private val syncView: View? get() = syncViewReference.get()
    private fun setSyncView(view: View?) { syncViewReference = WeakReference(view) }
    /**
     * The previous active flag and "peer:folder" key let incomingChanged tell when a new transfer
     * starts.
     */
    private var syncWasActive = false
    private var syncKey = ""
    /**
     * Set when the user closes the panel, and cleared when the transfer ends or changes, so hiding
     * applies only to one transfer.
     */
    private var syncHidden = false
    /**
     * Set when the user reveals the panel manually; it overrides both the progress-stage
     * preference and the hidden-notifications preference.
     */
    private var syncManual = false

    fun syncProgressHidden(): Boolean = syncHidden

    /**
     * True only while the panel is still referenced and actually shown in a window.
     */
    fun syncProgressVisible(): Boolean = syncView?.isShown == true

    /**
     * Id source for notices built here. getAndDecrement hands out -1, -2, -3 and so on, and
     * enqueue drops any id already queued.
     */
    internal val completionIds = AtomicLong(-1)
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later launches.
     */
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Attaches the pairing banner straight to the decor FrameLayout instead of BottomBannerStack.
     * Any notice popup is dismissed but its summary stays queued, so it comes back after the
     * receipt is dismissed. The Summary uses scan = false, so no default action label is added.
     */
    private fun showPair(host: Activity, notice: PairReceipt) {
        // Only one pairing banner at a time; repeated show() calls while it is up do nothing.
        if (pairView != null) return
        val root = host.window.decorView as? FrameLayout ?: return
        // Retries through show() rather than showPair, so priorities are checked again once the
        // window is attached.
        if (!root.isAttachedToWindow) { root.post { show() }; return }
        // Invalidates the dismissed popup's rotation and auto-dismiss timers.
        generation += 1
        popup?.dismiss(); popup = null
        val view = createView(
            host,
            Summary(
                id = completionIds.getAndDecrement(),
                folder = notice.message,
                scanned = 0,
                groups = 0,
                title = notice.title,
                detail = notice.message,
                scan = false,
            ),
            onViewResults = {},
            onDismiss = { dismissPair("user") },
        )
        // Elevation also serves as horizontal inset. For example, at density 2.75 on a 1080 px
        // root, the elevation is 66 px, giving min(1014, 1650) = 1014 px wide; coerceAtLeast keeps
        // a zero-width root from producing a non-positive width.
        val density = host.resources.displayMetrics.density
        val elevation = 24 * density
        view.elevation = elevation
        view.translationZ = elevation
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        val width = minOf((root.width - elevation).toInt(), (600 * density).toInt()).coerceAtLeast(1)
        val params = FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        // Lifts the banner 96 dp above the bottom edge.
        params.bottomMargin = (96 * density).toInt()
        // Stored before addView so re-entrant show() calls already see a pairing banner present.
        pairView = view
        root.addView(view, params)
        // Event names switch on the title, so unpair and pair receipts are logged separately.
        SyncDiagnostics.event(if (notice.title == "Device unpaired") "unpair.success_banner_attached" else "pair.success_banner_attached", mapOf("receipt" to SyncDiagnostics.ref(notice.id), "host" to "main_window"))
        // Runs once, at the first draw. If still attached, a fresh clock starts timing visibility;
        // otherwise the owner window is gone and the receipt is settled as dismissed.
        view.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (root.isAttachedToWindow) {
                    notice.clock = SyncPairBannerClock()
                    SyncDiagnostics.event(if (notice.title == "Device unpaired") "unpair.success_banner_visible" else "pair.success_banner_visible", mapOf("receipt" to SyncDiagnostics.ref(notice.id)))
                } else if (pairView === view) {
                    pairView = null
                    pairReceipt = null
                    notice.clock = null
                    notice.dismissed()
                    SyncDiagnostics.event(if (notice.title == "Device unpaired") "unpair.success_banner_dismissed" else "pair.success_banner_dismissed", mapOf("receipt" to SyncDiagnostics.ref(notice.id), "reason" to "owner_gone", "visibleMillis" to 0L))
                    // With the receipt cleared, show() can move on to the progress panel or the
                    // queue.
                    show()
                }
                // Removed so the check runs for the first frame only.
                view.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
        })
    }

    /**
     * Drops the view only; pairReceipt is left alone, so a pause followed by a resume shows the
     * same receipt again.
     */
    private fun removePairView() { (pairView?.parent as? ViewGroup)?.removeView(pairView); pairView = null }

    /**
     * No-op without a receipt. Visible time comes from the clock, or 0 if the banner was never
     * drawn. The receipt is cleared before the callback runs, and show() is posted so the queue
     * resumes afterwards.
     */
    internal fun dismissPair(reason: String) {
        val notice = pairReceipt ?: return
        val visibleMillis = notice.clock?.visibleMillis(SystemClock.elapsedRealtime()) ?: 0L
        removePairView(); pairReceipt = null
        SyncDiagnostics.event(if (notice.title == "Device unpaired") "unpair.success_banner_dismissed" else "pair.success_banner_dismissed", mapOf("receipt" to SyncDiagnostics.ref(notice.id), "reason" to reason, "visibleMillis" to visibleMillis))
        notice.dismissed()
        handler.post { show() }
    }

    /**
     * The clock is assigned when the banner first draws and reset to null on pause, which restarts
     * visibility timing after resume.
     */
    internal data class PairReceipt(val id: String, val message: String, val dismissed: () -> Unit, val durationMillis: Long = 15_000L, val title: String = "Device paired", var clock: SyncPairBannerClock? = null)


    fun hasPairingSuccess(): Boolean = pairReceipt != null

    /**
     * Main thread only. If the host has sync notifications hidden, the receipt is acknowledged at
     * once through onDismissed and reported as handled. It returns false only when another receipt
     * is already pending, leaving the caller to try again later.
     */
    fun pairingSuccess(message: String, receiptId: String, durationMillis: Long = 15_000L, title: String = "Device paired", onDismissed: () -> Unit): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (foreground.get()?.let { SyncPreferences.hidden(it) } == true) { onDismissed(); return true }
        if (pairReceipt != null) return false
        pairReceipt = PairReceipt(receiptId, message, onDismissed, durationMillis, title)
        SyncDiagnostics.event(if (title == "Device unpaired") "unpair.success_banner_enqueued" else "pair.success_banner_enqueued", mapOf("receipt" to SyncDiagnostics.ref(receiptId)))
        show(); return true
    }

    /**
     * The user closing the panel hides it for this transfer only; the dock is refreshed so it can
     * offer the panel again.
     */
    private fun hideSyncProgress() { syncHidden = true; syncManual = false; removeSyncView(); ActiveOperationDock.refresh() }

    /**
     * Manual reveal makes show() and showIncoming ignore the progress-stage and hidden preferences
     * until the transfer changes.
     */
    fun revealSyncProgress() { syncHidden = false; syncManual = true; show(); ActiveOperationDock.refresh() }

    private fun removeSyncView() { syncView?.let { BottomBannerStack.remove(it) }; setSyncView(null) }

    /**
     * Observer registered in install. Any active or complete state drops queued "Sync requested"
     * notices. The panel is reset when a transfer stops or its peer:folder key changes. For
     * example, if the panel was hidden for "p1:f1" and the next active state is "p1:f2", it is
     * removed, unhidden and rebuilt by show().
     */
    private fun incomingChanged(state: SyncActivity.State) {
        if (state.active || state.complete) clearSyncRequests()
        val key = "${state.peerId}:${state.folderId}"
        if (!state.active) { syncHidden = false; syncManual = false; removeSyncView() }
        else if (!syncWasActive || syncKey != key) { syncHidden = false; syncManual = false; removeSyncView() }
        syncWasActive = state.active; syncKey = key
        show()
    }

    /**
     * Assumes the head is the notice on screen. It dismisses the popup, drops the head and posts
     * show() so the next notice appears.
     */
    private fun dismissCurrent() {
        generation += 1
        popup?.dismiss(); popup = null
        if (pending.isNotEmpty()) pending.removeFirst()
        handler.post { show() }
    }


    /**
     * Exact-title match; these notices are purged when sync notifications are hidden.
     */
    private fun isPairingNotice(title: String): Boolean = title in setOf(
        "Device paired", "Device unpaired", "Folder pairing accepted", "Folder pair removed", "Sync requested",
    )

    /**
     * Ids are collected first so removeSummary does not change the queue while it is being
     * filtered.
     */
    private fun clearSyncRequests() {
        pending.filter { it.title == "Sync requested" }.map { it.id }.forEach { removeSummary(it) }
    }

    /**
     * Order matters. Titles containing failed, error or attention always pass, so "Quick Share
     * failed" shows even with the Quick Share plugin off. Dialog-plugin receipts are then decided
     * only by their stage preference, before the keyword checks below.
     */
    private fun noticeAllowed(c: Context, notice: Summary): Boolean {
        if (listOf("failed", "error", "attention").any { notice.title.contains(it, ignoreCase = true) }) return true
        // Returns directly, so the later keyword checks never apply to plugin receipts.
        DialogPlugin.receipt(notice.title)?.let { (plugin, stage) -> return TransferDialogPrefs.stage(c, plugin, stage) }
        if (notice.title.contains("delet", ignoreCase = true) && !TransferDialogPrefs.deletionEnabled(c)) return false
        if (notice.title.contains("Quick Share", ignoreCase = true) && !TransferDialogPrefs.pluginEnabled(c, "quickshare")) return false
        if (notice.scan && !TransferDialogPrefs.duplicateEnabled(c)) return false
        if (notice.title == "Automation" && !TransferDialogPrefs.pluginEnabled(c, "automation")) return false
        if (notice.title.contains("Auto-organize", true) && !TransferDialogPrefs.pluginEnabled(c, "organizer")) return false
        return true
    }

    /**
     * Re-applies the preferences after they change. If the on-screen head is now disallowed, its
     * popup is torn down before the head is removed, so no banner is left without a queue entry.
     */
    fun refreshNoticeVisibility() {
        handler.post {
            val host = foreground.get() ?: return@post
            if (!syncManual && !TransferDialogPrefs.stage(host, if (SyncActivity.current.quickShare) DialogPlugin.SHARE else DialogPlugin.SYNC, DialogStage.PROGRESS)) removeSyncView()
            pending.peekFirst()?.takeIf { !noticeAllowed(host, it) }?.let { generation += 1; popup?.dismiss(); popup = null }
            pending.removeAll { !noticeAllowed(host, it) }
            show()
        }
    }

    /**
     * Non-null from pairingSuccess until dismissPair or the owner-gone path clears it; show()
     * gives it top priority.
     */
    internal var pairReceipt: PairReceipt? = null

    /**
     * id is the dedupe key. expiresAt is wall-clock millis, with 0 meaning no deadline. pages
     * rotate every 3.5 s. scan = true gives a default "View results" action that opens the
     * duplicate results.
     */
    data class Summary(val id: Long, val folder: String, val scanned: Int, val groups: Int, val title: String = "Scan complete", val detail: String? = null, val mediaUri: Uri? = null, val scan: Boolean = true, val actionLabel: String? = null, val action: (() -> Unit)? = null, val pages: List<String> = emptyList(), val expiresAt: Long = 0L, val onPage: ((Int) -> Unit)? = null, val extraActions: List<CompletionBannerView.Action> = emptyList(), val onClose: (() -> Unit)? = null, val deviceName: String? = null)

    /**
     * Notices are checked against the current host only when one exists; otherwise show() filters
     * them later. Duplicate ids are dropped. At 20 entries the head is dismissed before the new
     * item is appended.
     */
    fun enqueue(summary: Summary) {
        val host = foreground.get(); if (host != null && !noticeAllowed(host, summary)) return
        if (pending.any { it.id == summary.id }) return
        if (pending.size >= 20) dismissCurrent()
        pending.addLast(summary)
        show()
    }

    /**
     * The label falls back to "View\nresults" for scans, "Open" for media, and none otherwise.
     * Title and detail become tappable only when a custom action or page callback exists.
     */
    internal fun createView(context: Context, summary: Summary, onViewResults: () -> Unit, onDismiss: () -> Unit): View {
        val actionLabel = summary.actionLabel ?: when { summary.scan -> "View\nresults"; summary.mediaUri != null -> "Open"; else -> null }
        val view = CompletionBannerView.create(context, summary.title, message(summary), actionLabel, onViewResults, onDismiss, actions = summary.extraActions, deviceName = summary.deviceName)
        if (summary.action != null || summary.onPage != null) { view.findViewWithTag<View>("banner.title")?.setOnClickListener { onViewResults() }
            view.findViewWithTag<View>("banner.detail")?.setOnClickListener { onViewResults() } }
        return view
    }

    /**
     * The single dispatcher, which ends every state change. It displays at most one pairing
     * receipt, one notice and the panel, and never a notice together with the panel.
     */
    private fun show() {
        val host = foreground.get() ?: return
        // Skips finishing or destroyed hosts, the unlock screen, and any theme that does not
        // resolve colorPrimary.
        if (host.isFinishing || host.isDestroyed || host is AppUnlockActivity || !host.theme.resolveAttribute(R.attr.colorPrimary, TypedValue(), true)) return
        // With sync notifications hidden and no manual reveal, the panel goes unless its stage is
        // enabled, the pairing receipt is dismissed, and queued pairing notices are dropped.
        if (SyncPreferences.hidden(host) && !syncManual) { if (!TransferDialogPrefs.stage(host, if (SyncActivity.current.quickShare) DialogPlugin.SHARE else DialogPlugin.SYNC, DialogStage.PROGRESS)) removeSyncView(); if (pairReceipt != null) dismissPair("hidden"); pending.removeAll { isPairingNotice(it.title) } }
        // A pairing receipt wins over everything, and the panel is removed while it shows.
        pairReceipt?.let { removeSyncView(); showPair(host, it); return }
        // An allowed, queued START receipt holds the panel back so the start notice is seen first.
        val syncStart = pending.any { DialogPlugin.receipt(it.title)?.second == DialogStage.START && noticeAllowed(host, it) }
        // The panel takes over when its stage is on or it was revealed, a transfer is active and
        // it is not hidden. Any notice popup is dismissed, but its summary stays queued.
        if (!syncStart && (TransferDialogPrefs.stage(host, if (SyncActivity.current.quickShare) DialogPlugin.SHARE else DialogPlugin.SYNC, DialogStage.PROGRESS) || syncManual) && SyncActivity.current.active && !syncHidden) {
            if (popup != null) { generation += 1; popup?.dismiss(); popup = null }
            // Start and request notices are dropped because the live panel now covers them.
            pending.removeAll { it.title in setOf("Sync started", "Sync requested", "Quick Share started") }
            showIncoming(host); return
        }
        // One notice at a time; the head stays up until dismissCurrent.
        if (popup != null) return
        // Only expired heads are pruned; expired items further back are removed when they reach
        // the front.
        while (pending.peekFirst()?.let { it.expiresAt > 0L && it.expiresAt <= System.currentTimeMillis() } == true) pending.removeFirst()
        while (pending.peekFirst()?.takeIf { !noticeAllowed(host, it) } != null) pending.removeFirst()
        // An empty queue falls back to the panel, and showIncoming returns early when no transfer
        // is active.
        val summary = pending.peekFirst() ?: return showIncoming(host)
        removeSyncView()
        val root = host.window.decorView
        // Retries on the next frame once the decor view is attached.
        if (!root.isAttachedToWindow) { root.post { show() }; return }
        // The visible page index, shared by advance and the click handlers, so onPage receives the
        // page the user saw.
        var index = 0
        // Stops once the generation changes or the popup is replaced. The index wraps by page
        // count: with 3 pages it goes 0, 1, 2, 0. It is scheduled only when there are more than 1
        // page.
        fun advance(token: Long, handle: BottomBannerStack.Handle, current: Summary, view: View) {
            if (generation != token || popup !== handle) return
            index = (index + 1) % current.pages.size
            view.findViewWithTag<TextView>("banner.detail")?.text = current.pages[index]
            visualHandler.postDelayed({ advance(token, handle, current, view) }, 3500)
        }
        val view = createView(
            host,
            summary,
            onViewResults = {
                dismissCurrent()
                when {
                    summary.onPage != null -> summary.onPage.invoke(index)
                    summary.action != null -> summary.action.invoke()
                    // A non-scan notice without a media URI just closes.
                    !summary.scan -> summary.mediaUri?.let {
                        // runCatching ignores the failure when no app can view the URI.
                        runCatching {
                            host.startActivity(
                                Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(it, host.contentResolver.getType(it) ?: "*/*")
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                            )
                        }
                    }

                    else -> host.startActivity(
                        Intent(host, MainActivity::class.java)
                            .putExtra("openDuplicateResults", true)
                            .putExtra("duplicateScanId", summary.id)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    )
                }
            },
            onDismiss = {
                summary.onClose?.invoke()
                dismissCurrent()
            },
        )
        // For non-scan notices with a callback, the whole card acts like the action button.
        if (!summary.scan && (summary.action != null || summary.onPage != null)) view.setOnClickListener {
            dismissCurrent()
            summary.onPage?.invoke(index)
                ?: summary.action?.invoke()
        }
        // Order 10 ranks notices apart from the progress panel's 20 in the shared stack.
        val handle = BottomBannerStack.attach(host, view, order = 10)
        popup = handle
        // The token is taken after incrementing, so the teardown paths that bump generation
        // invalidate it.
        val token = ++generation
        if (summary.pages.size > 1) visualHandler.postDelayed({ advance(token, handle, summary, view) }, 3500)
        // With a deadline, the remaining time is used, at least 1 ms. Otherwise it is max(15000,
        // pages × 3500): 6 pages give 21000 ms, and 2 pages give 15000 ms.
        val duration = if (summary.expiresAt > 0L) (summary.expiresAt - System.currentTimeMillis()).coerceAtLeast(1L) else maxOf(15_000L, summary.pages.size * 3_500L)
        // The countdown uses uptime so wall-clock changes do not affect the displayed time.
        val end = SystemClock.uptimeMillis() + duration
        CompletionBannerView.countdown(view) { end - SystemClock.uptimeMillis() }
        // Auto-dismiss fires only if this banner is still the current generation.
        visualHandler.postDelayed({ if (generation == token) dismissCurrent() }, duration)
    }

    /**
     * Builds the panel once per transfer and refreshes every field on each call from
     * SyncActivity.current and its file trace.
     */
    private fun showIncoming(host: Activity) {
        // Panel suppressed by preference and not manually revealed.
        if (!TransferDialogPrefs.stage(host, if (SyncActivity.current.quickShare) DialogPlugin.SHARE else DialogPlugin.SYNC, DialogStage.PROGRESS) && !syncManual) { removeSyncView(); return }
        val incoming = SyncActivity.current
        if (!incoming.active || syncHidden) return
        val root = host.window.decorView as? FrameLayout ?: return
        if (!root.isAttachedToWindow) { root.post { show() }; return }
        val incomingTrace = incoming.fileTrace
        // Created only when no panel is held; later calls only update it.
        if (syncView == null) {
            // Stop halts sync and then shows an explanatory snackbar; close hides the panel for
            // this transfer.
            val view = CompletionBannerView.create(
                host, if (incoming.quickShare) if (incoming.incoming) "Receiving Quick Share" else "Sending Quick Share" else "Sync", "",
                "Stop", { DeviceSync.stop(); io.launch { showIncomingRoot() } }, { hideSyncProgress() }, progress = true, deviceName = "Paired device",
                compactSyncThumbnail = true, compactSyncActions = true, rowControls = true,
            )
            // Title tap opens sync history, but only from a FragmentActivity host.
            view.findViewWithTag<View>("banner.title")?.setOnClickListener { (host as? FragmentActivity)?.let { HistoryRecycleUndo.showSync(it, SyncActivity.current) } }
            // Reads the trace at tap time, so it opens whichever file is current rather than the
            // one present at creation.
            val openCurrent = { val trace = SyncActivity.current.fileTrace; if (trace == null) host.showMessage("This file is still being prepared. Tap it after verification to open it.") else io.launch { openIncomingFile(trace, host) } }
            view.apply {
                // Card tap hides the panel before navigating to Quick Share or to the peer's
                // Device Sync screen.
                setOnClickListener { hideSyncProgress(); if (SyncActivity.current.quickShare) ToolNavigation.open(host, R.id.quickShareNav) else host.startActivity(Intent(host, MainActivity::class.java).putExtra("showDeviceSync", true).putExtra("sync.peer", SyncActivity.current.peerId).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)) }
                findViewWithTag<View>("banner.folder").setOnClickListener { openCurrent() }
                findViewWithTag<View>("banner.detail").setOnClickListener { openCurrent() }
            }
            setSyncView(view)
            ActiveOperationDock.trackProgressPanel(view, "sync")
            BottomBannerStack.attach(host, view, order = 20)
        }
        val bannerView = syncView
        if (bannerView != null) {
            CompletionBannerView.syncOperation(bannerView, incoming)
            // Local recycle operations show the source file; everything else uses the trace's local preview.
            val artPath = if (incomingTrace?.operation?.startsWith("RECYCLE") == true && incomingTrace.sourceLocal) {
                incomingTrace.sourcePath
            } else {
                incomingTrace?.localPreview()
            }
            OperationThumbnail.bind(bannerView, artPath)
            bannerView.findViewWithTag<ImageView>("banner.feature.icon")?.setImageResource(if (incoming.quickShare) R.drawable.ic_share else R.drawable.ic_device_sync)
        }
        // Whole percent, or null when progress is unknown; for example, 0.427 becomes 42.
        val fraction = operationProgressFraction(incoming.completed, incoming.total, incoming.bytes, incoming.totalBytes)
        val value = fraction?.let { (it * 100).toInt() }
        // The peer name is looked up through Nearby, then Quick Tap, then the sync config; any
        // failure falls back to "Paired device".
        val remote = NearbyShare.remoteName(incoming.peerId) ?: QuickTapTransfer.remoteName(incoming.peerId) ?: runCatching { SyncPeers.view(DeviceSync.config(host), incoming.peerId).getJSONObject("peer").optString("name", "Paired device") }.getOrDefault("Paired device")
        syncView?.findViewWithTag<TextView>("banner.device")?.apply { text = remote; isVisible = true }
        syncView?.findViewWithTag<TextView>("banner.folder.count")?.apply {
            val label = syncPairProgressLabel(incoming.pairName, incoming.folderBatch)
            text = label.orEmpty()
            // Shown only when the screen size allows it and a pair label exists.
            isVisible = showSyncFolderCount(resources.configuration.screenWidthDp.toFloat(), resources.configuration.screenHeightDp.toFloat()) && label != null
        }
        syncView?.findViewWithTag<TextView>("banner.folder")?.text = if (incoming.quickShare) {
            // For Quick Share, the folder is the parent of the traced destination, otherwise of
            // destinationPath + filePath. For example, "/Download" with "a/b.jpg" gives
            // "/Download/a"; with a blank filePath, the destination itself is used.
            val folderPath = incomingTrace?.destinationPath?.let { File(it).parent }
                ?: if (incoming.filePath.isNotBlank()) File(incoming.destinationPath, incoming.filePath).parent else incoming.destinationPath
            QuickShareTransfers.displayPath(folderPath ?: "")
        } else
            syncProgressFolder(incoming.detail, incoming.folderBatch, incoming.pairName, incomingTrace?.destinationPath ?: incoming.filePath)
        // The "checking" state never applies to Quick Share.
        val checking = !incoming.quickShare && syncIsChecking(incomingTrace?.status?.startsWith("Checking") == true, incoming.folderBatch?.discovering == true, incoming.detail)
        syncView?.findViewWithTag<TextView>("banner.title")?.let { title ->
            title.text = if (checking) "Checking folders" else syncProgressDetailsLine(
                incoming.completed,
                incoming.total,
                incomingTrace?.let { Formatter.formatShortFileSize(host, it.size) },
                incomingTrace?.progressDetails?.dimensions,
            )
            // Keep the count line where the progress line order expects it.
            if (!incoming.quickShare) (title.parent as LinearLayout).apply {
                // The title is moved only when its index differs from the COUNT position, which
                // avoids needless relayouts.
                val order = syncProgressLineOrder(checking)
                val target = order.indexOf(SyncProgressLine.COUNT)
                if (indexOfChild(title) != target) { removeView(title); addView(title, target) }
            }
        }
        syncView?.findViewWithTag<TextView>("banner.detail")?.let { detail ->
            val name = incoming.filePath.substringAfterLast('/').ifBlank { incomingTrace?.sourcePath?.substringAfterLast('/') ?: if (incoming.quickShare) incoming.detail else "" }
            detail.text = if (checking) syncCheckingDetail(incoming.folderBatch, incoming.completed, incoming.total, name) else name
            val mark = incomingTrace?.progressDetails?.mark
            // Start drawable only, a square sized to the text and tinted with colorPrimary; a null
            // mark clears it.
            detail.setCompoundDrawablesRelative(
                mark?.let {
                    AppCompatResources.getDrawable(
                        detail.context,
                        if (it == SyncProgressMark.PINNED) R.drawable.ic_pin else R.drawable.ic_favorites,
                    )?.mutate()?.apply {
                        val size = detail.textSize.toInt()
                        setBounds(0, 0, size, size)
                        setTint(MaterialColors.getColor(detail, R.attr.colorPrimary))
                    }
                },
                null,
                null,
                null,
            )
            detail.compoundDrawablePadding = (4 * detail.resources.displayMetrics.density).toInt()
            // A null description lets a screen reader read the text alone.
            detail.contentDescription = mark?.let { "${it.description}, ${detail.text}" }
        }
        syncView?.findViewWithTag<TextView>("banner.percent")?.let { percentText ->
            percentText.text = value?.let { "$it%" }.orEmpty()
            if (!incoming.quickShare) {
                // Reserving the width of "100%" stops sync text from shifting as digits change;
                // INVISIBLE keeps that space when the value is unknown.
                percentText.minWidth = ceil(percentText.paint.measureText("100%")).toInt() +
                    percentText.paddingLeft + percentText.paddingRight
                percentText.gravity = Gravity.END
            }
            // When no value is known, Quick Share collapses the percent text and sync keeps its
            // space.
            percentText.visibility = if (value != null) View.VISIBLE else if (incoming.quickShare) View.GONE else View.INVISIBLE
        }
        // The bar gets a 0..1 fraction, or null for an unknown amount.
        syncView?.findViewWithTag<SharedOperationProgressBar>("banner.progress")?.update(value?.div(100f))
    }
    private fun openIncomingFile(file: SyncFileTrace, host: Activity) { io.launch {
        runCatching {
            val context = host.applicationContext
            val uri = Uri.parse(file.uri)
            val canonical = Uri.parse(file.canonicalUri)
            // Confirm this device still owns the file before sharing its URI.
            if (MediaRepository.metadata(context, uri, canonical?.let { File(it.path!!) })?.idHash == file.fileIdHash || MediaRepository.metadata(context, uri)?.idHash == file.fileIdHash) {
                val type = Uri.parse(file.destinationPath).path?.substringAfterLast('.')?.lowercase(java.util.Locale.ROOT)?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) } ?: host.contentResolver.getType(uri) ?: "*/*"
                host.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)) }
        }.onFailure { host.showMessage(it.message ?: "No app can open this file") } } }

    /**
     * Calls RootGuard.deny on IO first. If no host is resumed or the device is not paired, it
     * returns without a message. A failing config lookup yields the default text, and the snackbar
     * is shown on Main.
     */
    private suspend fun showIncomingRoot() {
        withContext(Dispatchers.IO) { app.iso.gk.root.RootGuard.deny("DuplicateScanCompletion.showIncomingRoot") }
        val message = runCatching {
            if (!DeviceSync.isPaired(DeviceSync.config(foreground.get() ?: return))) return
            "Sync uses private app storage. Use the Sync browser to add or exclude folders."
        }.getOrDefault("Open Device Sync to view paired folders.")
        withContext(Dispatchers.Main) { foreground.get()?.let { AppSnackbar.show(it, message, useAction = false) } }
    }

    /**
     * The resumed activity becomes the host; show() is posted so it runs after the current frame.
     */
    override fun onActivityResumed(activity: Activity) {
        foreground = WeakReference(activity)
        activity.window.decorView.post { show() }
    }
    /**
     * Acts only for the current host. It cancels timers, invalidates the generation and removes
     * all views, but keeps the queue and the pairing receipt so they reappear on the next resume.
     */
    override fun onActivityPaused(activity: Activity) {
        if (foreground.get() === activity) {
            visualHandler.removeCallbacksAndMessages(null); generation += 1; popup?.dismiss(); popup = null; removeSyncView(); removePairView(); pairReceipt?.clock = null; foreground.clear()
        }
    }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    /**
     * Treated like a pause, for hosts destroyed without the usual pause.
     */
    override fun onActivityDestroyed(activity: Activity) {
        onActivityPaused(activity)
    }

    /**
     * observeForever is never removed, so the observer lives for the process; call this from the
     * main thread.
     */
    fun install(app: Application) {
        if (installed) return
        installed = true
        app.registerActivityLifecycleCallbacks(this)
        SyncActivity.state.observeForever { incomingChanged(it) }
    }

    /**
     * "Original overwritten" is gated on the COMPLETE stage of photo or video edit, chosen by the
     * caller's activity type. The metadata lookup runs on IO.
     */
    fun saved(
        context: Context,
        uri: Uri?,
        title: String,
    ) {
        val appContext = context.applicationContext
        if (title == "Original overwritten" && !TransferDialogPrefs.stage(context, if (context is PhotoEditActivity) DialogPlugin.PHOTO_EDIT else DialogPlugin.VIDEO_EDIT, DialogStage.COMPLETE)) return
        io.launch {
            savedNotice(uri, appContext, title)
        }
    }

    /**
     * No URI or no metadata means no notice. The id comes from the file's idHash, so saving the
     * same file twice while queued shows only one notice.
     */
    private fun savedNotice(
        uri: Uri?,
        appContext: Context,
        title: String,
    ) {
        val metadata = uri?.let { MediaRepository.metadata(appContext, it) } ?: return
        val completion = Summary(
            id = metadata.idHash.hashCode().toLong(),
            folder = metadata.displayName,
            scanned = 1,
            groups = 1,
            title = title,
            detail = metadata.displayName,
            mediaUri = uri,
            scan = false,
        )
        // Queue access belongs on the main thread, so the IO result is handed back there.
        handler.post {
            enqueue(completion)
        }
    }

    /**
     * Holds the automation choice, then builds a 15 s notice. The decided flag ensures exactly one
     * outcome among timeout, picking a folder, the exact folder, or close. scanId is a var because
     * retargeting returns a new id.
     */
    fun automation(application: Application, requestId: Long, exactPath: String) {
        DuplicateScanSession.holdAutomationChoice(requestId); handler.post { var scanId = requestId; val completionId = completionIds.getAndDecrement(); var decided = false
        val deadline = System.currentTimeMillis() + 15_000L
        // On timeout the notice is removed and the held choice is released.
        handler.postDelayed({ if (!decided) { decided = true; removeSummary(completionId); DuplicateScanSession.releaseAutomationChoice(scanId) } }, 15_000L)
        val options = Summary(completionId, exactPath, 0, 0, "Automation", "Duplicate scan · $exactPath", scan = false, action = {
            foreground.get()?.let { host ->
                host.startActivity(Intent(host, MainActivity::class.java)
                    .putExtra("openDuplicateScanId", scanId)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                )
            }
        }, expiresAt = deadline, extraActions = listOf(
            CompletionBannerView.Action(R.drawable.ic_folder_top, "Choose top folder to scan") {
                // Stays undecided when no host is resumed, so the timeout or another action can
                // still settle it.
                if (!decided) { val host = foreground.get(); if (host != null) { decided = true; removeSummary(completionId); host.startActivity(Intent(host, DuplicateFolderPickerActivity::class.java).putExtra("automationScanId", scanId)) } }
            },
            CompletionBannerView.Action(R.drawable.ic_files_folder, "Scan exact folder: $exactPath") {
                // Null from retarget means the scan can no longer change, which is reported as a
                // new notice.
                if (!decided) { decided = true; removeSummary(completionId); DuplicateScanSession.retargetAutomation(application, scanId, Uri.fromFile(File(exactPath)))?.let { scanId = it } ?: success("This scan can no longer be changed. Open Duplicates to start another scan.", "Automation") }
            },
        ), onClose = { if (!decided) { decided = true; DuplicateScanSession.cancelAutomation(scanId) } })
        enqueue(options) } }

    internal fun containsCompletion(id: Long): Boolean = pending.any { it.id == id }

    /**
     * Main thread only. An unknown id is enqueued. Otherwise the queue is rebuilt in place, and if
     * the item is on screen its popup is torn down so show() redraws the new content. The
     * replacement skips the noticeAllowed check.
     */
    internal fun replaceCompletion(summary: Summary) {
        check(Looper.myLooper() == Looper.getMainLooper())
        val items = pending.toList()
        if (items.none { it.id == summary.id }) { enqueue(summary); return }
        val wasShowing = pending.firstOrNull()?.id == summary.id
        if (wasShowing) { generation += 1; popup?.dismiss(); popup = null }
        pending.clear()
        items.forEach { pending.addLast(if (it.id == summary.id) summary else it) }
        show()
    }

    fun success(message: String) {
        success(message, "Complete")
    }

    /**
     * Posted so it may be called from any thread; each call gets a fresh negative id, so identical
     * messages are not deduplicated.
     */
    fun success(message: String, title: String, deviceName: String? = null) {
        handler.post { enqueue(Summary(completionIds.getAndDecrement(), message, 0, 0, title, message, scan = false, deviceName = deviceName)) }
    }

    /**
     * Shown only while some activity is resumed; success() posts again, so the notice lands a turn
     * later.
     */
    fun reminderIfOpen(title: String, detail: String) {
        handler.post {
            if (foreground.get() != null) success(detail, title)
        }
    }

    fun successAction(
        message: String,
        title: String,
        label: String,
        action: () -> Unit,
    ) {
        handler.post { enqueue(Summary(completionIds.getAndDecrement(), message, 0, 0, title, message, scan = false, actionLabel = label, action = action)) }
    }

    /**
     * Makes one page per distinct folder. For example, detail "3 files" with folders [A, B, A]
     * gives "3 files\n1 / 2 · A" and "3 files\n2 / 2 · B", while no folders gives the detail
     * alone.
     */
    fun transferComplete(
        title: String,
        detail: String,
        folders: List<String>,
        actionLabel: String? = null,
        action: (() -> Unit)? = null,
        deviceName: String? = null,
        onPage: ((Int) -> Unit)? = null,
    ) {
        val pages = folders.distinct().mapIndexed { index, folder -> "$detail\n${index + 1} / ${folders.distinct().size} · $folder" }.ifEmpty { listOf(detail) }
        handler.post { enqueue(Summary(completionIds.getAndDecrement(), detail, 0, 0, title, pages.first(), scan = false, actionLabel = actionLabel, action = action, pages = pages, onPage = onPage, deviceName = deviceName)) }
    }

    /**
     * Expires after 15 s. It is also removed after 15 s even if it never reached the front, so a
     * stale request does not show late.
     */
    fun syncRequested(message: String) {
        handler.post { val item = Summary(completionIds.getAndDecrement(), message, 0, 0, "Sync requested", message, scan = false, expiresAt = System.currentTimeMillis() + 15_000L); enqueue(item); handler.postDelayed({ removeSummary(item.id) }, 15_000L) }
    }
    /**
     * Removing the head tears down its popup; other matches are just dropped from the queue.
     */
    private fun removeSummary(id: Long) {
        if (pending.peekFirst()?.id == id) { dismissCurrent(); return }
        pending.removeAll { it.id == id }
    }

    /**
     * The default message has a folder line and counts in the locale's integer format, such as
     * "12,345 files scanned · 3 match groups" in English.
     */
    internal fun message(summary: Summary): String = summary.detail ?: "${summary.folder}\n${NumberFormat.getIntegerInstance().format(summary.scanned)} files scanned · ${NumberFormat.getIntegerInstance().format(summary.groups)} match groups"

    /**
     * Unlike show(), this removes the panel even if its progress stage is enabled, and it tears
     * down a showing pairing notice before purging the rest.
     */
    fun refreshSyncNotificationVisibility() {
        handler.post { val host = foreground.get() ?: return@post; if (SyncPreferences.hidden(host)) { removeSyncView(); if (pairReceipt != null) dismissPair("hidden"); if (pending.peekFirst()?.let { isPairingNotice(it.title) } == true) dismissCurrent(); pending.removeAll { isPairingNotice(it.title) } }; show() }
    }


}

/** What a screen reader says for the mark beside the file in progress. */
private val SyncProgressMark.description: String
    get() = if (this == SyncProgressMark.PINNED) "Pinned" else "Favorite"
