/*
 * Shows the app's running work (transfers, backup or restore, device sync, editor jobs,
 * auto-organize, duplicate scans and a cleanup item) in whichever activity is in the foreground.
 * It does this through a Compose strip of counts and at most one expanded progress panel attached
 * through BottomBannerStack. install hooks lifecycle callbacks, preference listeners and LiveData
 * observers, and each of them calls refresh. refresh posts the tick runnable on the main looper,
 * and tick calls render, which reposts itself every 750 ms while an activity is in front and work
 * remains. render chooses the panel key, builds the panel or updates it, then calls showCounts to
 * rebuild the strip items. All of this state lives in the singleton's fields, keyed by the weakly
 * held foreground activity and panel view.
 */
package app.iso.gk.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import app.iso.gk.R
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncActivity
import app.iso.gk.sync.SyncBatches
import app.iso.gk.sync.SyncPeers
import app.iso.gk.sync.SyncTransferDirection
import app.iso.gk.sync.syncProgressFolder
import app.iso.gk.ui.AppUnlockActivity
import app.iso.gk.ui.BackupRestoreModel
import app.iso.gk.ui.EmptyFoldersActivity
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.SharedOperationProgressBar
import app.obvoto.shared.controls.CountOperation
import app.obvoto.shared.controls.DialogPlugin
import app.obvoto.shared.controls.DialogStage
import app.obvoto.shared.controls.ProgressStripItem
import app.obvoto.shared.controls.ProgressStripPager
import app.obvoto.shared.controls.ProgressStripVisibility
import app.obvoto.shared.controls.SyncStripLabels
import app.obvoto.shared.controls.operationProgressFraction
import app.obvoto.shared.screens.syncIsChecking
import java.lang.ref.WeakReference

object ActiveOperationDock : Application.ActivityLifecycleCallbacks {
    /**
     * Compose state, so every assignment in showCounts or clearCounts makes ProgressRow recompose
     * with the new item list.
     */
    private var counts by mutableStateOf<List<ProgressStripItem>>(emptyList())

    private val handler = Handler(Looper.getMainLooper())
    private var installed = false
    /**
     * Set on resume and cleared when that same activity pauses or is destroyed. While it is empty,
     * render does nothing and tick stops reposting.
     */
    private var foreground = WeakReference<Activity>(null)

    // Records the strip item id each attached progress panel belongs to, so
    // the strip can tell which items already have a panel on screen.
    internal fun trackProgressPanel(view: View, id: String) {
        // Detached views remove themselves, so the map only ever holds panels that are currently
        // in a window.
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                expandedPanels[v] = id
            }

            override fun onViewDetachedFromWindow(v: View) {
                expandedPanels.remove(v)
            }
        })
        // The listener only sees later attach events, so a view that is already attached is
        // recorded at once.
        if (view.isAttachedToWindow) expandedPanels[view] = id
    }

    // Attached panels keyed by view; ProgressRow only counts those sharing
    // its own window root.
    private val expandedPanels = mutableStateMapOf<View, String>()
    private val stripVisibility = ProgressStripVisibility()

    private var stripPeerId = ""
    private var stripPeerName = "Paired device"
    /**
     * Identifies the operation the panel shows: "transfer:<id>", "organizer", "scan:<id>" or an
     * editor job id. null means no panel is chosen. It outlives the panel view, so clear() keeps
     * it and the next activity rebuilds the same panel.
     */
    private var panelKey: String? = null
    private var panelReference = WeakReference<View>(null)
    private var panel: View?
        get() = panelReference.get()
        set(value) {
            panelReference = WeakReference(value)
        }
    /**
     * Keys of scans, organizer and editor jobs seen in the previous render. A panel auto-opens
     * only for keys missing from this set, so a panel the user closed is not reopened while its
     * work keeps running.
     */
    private var previouslyActive = emptySet<String>()
    @Volatile private var cleanup: ProgressStripItem? = null

    fun cleanupProgress(item: ProgressStripItem?) { cleanup = item; refresh() }

    @Composable fun ProgressRow() {
        // Only panels in this composition's own window count as expanded, so a panel shown in
        // another window does not affect this strip.
        val root = LocalView.current.rootView
        val expanded = expandedPanels.filterKeys { it.rootView === root }.values.toSet()
        ProgressStripPager(counts, stripVisibility, expanded, false,
            { operation -> painterResource(when (operation) {
                CountOperation.PHOTO_EDIT -> R.drawable.ic_edit_photo
                CountOperation.VIDEO_EDIT -> R.drawable.ic_edit_video
                CountOperation.MOVE -> R.drawable.ic_move
                CountOperation.COPY -> R.drawable.ic_copy_media
                CountOperation.DELETE -> R.drawable.ic_delete
                CountOperation.SYNC -> R.drawable.ic_device_sync
                CountOperation.SHARE -> R.drawable.ic_share
                CountOperation.ORGANIZE -> R.drawable.ic_auto_organize
                CountOperation.SCAN -> R.drawable.ic_duplicates
                CountOperation.CLEANUP -> R.drawable.ic_empty_folders
                CountOperation.BACKUP -> R.drawable.ic_arrow_up
                CountOperation.RESTORE -> R.drawable.ic_arrow_down
            }) },
            { id -> when (id) {
                "backup" -> BackupProgressBanner.reveal()
                "sync" -> {
                    // Closing any open panel first lets the sync view take over the bottom area
                    // instead of stacking under an old panel.
                    panelKey = null
                    clearPanel()
                    DuplicateScanCompletion.revealSyncProgress()
                }
                "cleanup" -> foreground.get()?.let { it.startActivity(Intent(
                    it, EmptyFoldersActivity::class.java
                ).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) }
                else -> showPanel(id)
            } })
    }

    private fun clearCounts() { counts = emptyList() }

    private fun showCounts(active: List<TransferProgress.State>) {
        // Deletes map to DELETE. Every other transfer goes through CountOperation.transfer with
        // the negated copy flag.
        fun operation(state: TransferProgress.State) = if (
            state.operation == TransferProgress.Operation.DELETE
        ) CountOperation.DELETE else CountOperation.transfer(!state.copy)
        val items = buildList {
            // Strip order follows insertion: cleanup, backup or restore, transfers, editor jobs,
            // sync, organizer, then one scan.
            cleanup?.let(::add)
            if (BackupProgressBanner.active) BackupRestoreModel.current?.let { state ->
                val operation = if (state.activeOperationName.contains("restore", true)) {
                    CountOperation.RESTORE
                } else CountOperation.BACKUP
                val progress = state.operationProgress.value

                add(ProgressStripItem(
                    "backup", operation, 0, 0, progress?.stage,
                    percent = progress?.takeIf { !it.indeterminate }?.let { it.value / 10 }
                ))
            }
            active.forEach { state ->
                val operation = operation(state)
                // Moves count only successful files while other operations count processed files.
                // A "Queued" phase shows the operation's queued label, a phase starting with
                // "Waiting" is shown as is, and any other phase, such as "Copying", gives no
                // label.
                add(ProgressStripItem(
                    "transfer:${state.id}", operation,
                    if (operation == CountOperation.MOVE) state.successful else state.files,
                    state.totalFiles,
                    state.phase.takeIf { it == "Queued" }?.let { state.operation.queuedLabel }
                        ?: state.phase.takeIf { it.startsWith("Waiting") }
                ))
            }
            // A job with no percent gets 0 of 0. A job at 40 percent gets 40 of 100 with percent
            // 40.
            EditorBackgroundWork.edits.forEach { (id, edit) ->
                add(ProgressStripItem(
                    id, edit.kind, edit.percent ?: 0,
                    if (edit.percent == null) 0 else 100, edit.stage,
                    percent = edit.percent
                ))
            }
            val syncState = SyncActivity.current
            syncState.takeIf { it.active }?.let { sync ->
                if (sync.quickShare) add(ProgressStripItem(
                    "sync", CountOperation.SHARE, sync.completed, sync.total, sync.detail
                )) else {
                    // The peer name is looked up only when the peer id changes. Any exception, a
                    // blank name or no foreground activity falls back to "Paired device". The id
                    // is stored even after a failed lookup, so the lookup is not retried until the
                    // peer changes or sync ends.
                    if (stripPeerId != sync.peerId) {
                        stripPeerName = foreground.get()?.let { context ->
                            runCatching {
                                val response = SyncPeers.view(DeviceSync.config(context), sync.peerId)
                                response.getJSONObject("peer").getString("name")
                            }.getOrNull()
                        }?.ifBlank { null } ?: "Paired device"
                        stripPeerId = sync.peerId
                    }
                    // The delete icon is used only while the traced file is actually transferring
                    // as part of a removal batch. Otherwise the item shows as SYNC.
                    val operation = if (sync.fileTrace?.status == "Transferring" &&
                        SyncBatches.isRemoval(sync.fileTrace.operation)
                    ) {
                        CountOperation.DELETE
                    } else {
                        CountOperation.SYNC
                    }
                    add(ProgressStripItem(
                        "sync", operation, sync.completed, sync.total, syncLabels = SyncStripLabels(
                        stripPeerName, syncProgressFolder(
                            sync.detail, sync.folderBatch, sync.pairName, sync.fileTrace?.destinationPath
                        ),
                        if (syncIsChecking(
                            sync.fileTrace?.status?.startsWith("Checking") == true,
                            sync.folderBatch?.discovering == true, sync.detail
                        )) null else when (SyncTransferDirection.from(sync)) {
                            // The direction is left null while sync is still checking or
                            // discovering, and also for any direction other than RECEIVE or SEND.
                            SyncTransferDirection.RECEIVE -> true
                            SyncTransferDirection.SEND -> false
                            else -> null
                        }
                    )
                    ))
                }
            }
            // Forgetting the peer after sync ends makes the next session look its name up again.
            if (!syncState.active) stripPeerId = ""
            // An organizer run that has its own foreground transfer already appears as that
            // transfer's item, so a second organizer item is skipped.
            if (AutoOrganizeActivity.running && active.none { it.organizer }) {
                val summary = AutoOrganizeActivity.summary()
                add(ProgressStripItem(
                    "organizer", CountOperation.ORGANIZE,
                    summary?.moved ?: 0, summary?.found ?: 0
                ))
            }
            // Only the first scan that is running and not paused gets an item. Scans started after
            // a transfer are prefixed with "Automation · ".
            activeScan()?.let { request ->
                request.model.state.value?.let { state ->
                    add(ProgressStripItem(
                        "scan:${request.id}", CountOperation.SCAN, state.scanned,
                        state.scanTotal, if (request.afterTransfer) {
                            "Automation · ${request.label}"
                        } else request.label, state.likelyCopies
                    ))
                }
            }
        }
        // Built from what is running rather than from the items, so paused scans and an organizer
        // hidden behind its transfer still count as present when visibility is retained.
        val present = buildSet {
            cleanup?.let { add(it.id) }
            addAll(EditorBackgroundWork.edits.keys)
            active.forEach { add("transfer:${it.id}") }
            if (SyncActivity.current.active) add("sync")
            if (BackupProgressBanner.active) add("backup")
            if (AutoOrganizeActivity.running) add("organizer")
            DuplicateScanSession.runningRequests().forEach { add("scan:${it.id}") }
        }
        stripVisibility.retain(present)
        counts = items
    }

    /**
     * Returns null when no request has loaded state yet, or when every request is stopped or
     * paused.
     */
    private fun activeScan() = DuplicateScanSession.runningRequests().firstOrNull {
        val state = it.model.state.value
        state != null && state.running && !state.paused
    }

    // Held in a field because SharedPreferences only keeps listeners weakly.
    private val settingsListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> refresh() }

    private val tick = object : Runnable {
        override fun run() {
            render()
            // Stops polling once nothing in hasWork is running. A later refresh starts it again.
            if (foreground.get() != null && hasWork()) handler.postDelayed(this, 750)
        }
    }

    /**
     * Editor jobs and the cleanup item are not checked here, so they do not keep the 750 ms loop
     * alive and update only when refresh is called.
     */
    private fun hasWork() = BackupProgressBanner.active || SyncActivity.current.active ||
        AutoOrganizeActivity.running || TransferProgress.activeForeground().isNotEmpty() ||
        activeScan() != null

    /**
     * Dropping the current panel makes the next render build a fresh panel for this transfer.
     */
    fun openTransferProgress(id: Long) { panelKey = "transfer:$id"; clearPanel(); refresh() }
    fun refresh() {
        // Drop any pending render so several updates collapse into one.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    fun noticePreferencesChanged(context: Context) {
        // Runs on the main looper like render. If the preferences no longer enable the progress
        // stage for the open panel's kind (transfer, organizer or scan), the panel closes. Editor
        // panels are not checked here.
        handler.post {
            val transfer = panelKey?.removePrefix("transfer:")?.toLongOrNull()
                ?.let(TransferProgress::snapshot)
            if (transfer != null) {
                if (!TransferDialogPrefs.stage(
                        context, with(TransferProgress) { transfer.noticePlugin() }, DialogStage.PROGRESS
                    )
                ) {
                    panelKey = null
                    clearPanel()
                }
            } else if (panelKey == "organizer") {
                if (!TransferDialogPrefs.stage(
                        context, DialogPlugin.ORGANIZE, DialogStage.PROGRESS
                    )
                ) {
                    panelKey = null
                    clearPanel()
                }
            } else if (panelKey?.startsWith("scan:") == true) {
                if (!TransferDialogPrefs.stage(
                        context, DialogPlugin.scan(activeScan()?.afterTransfer == true),
                        DialogStage.PROGRESS
                    )
                ) {
                    panelKey = null
                    clearPanel()
                }
            }
            refresh()
        }
    }

    fun install(app: Application) {
        // Registration happens once per process. The listeners and observeForever observers are
        // never removed, which matches the object's own lifetime.
        if (installed) return
        installed = true
        app.registerActivityLifecycleCallbacks(this)
        // Changes to either the "Settings" or the "gallery_profiles" preferences trigger a
        // refresh.
        val settings = app.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        settings.registerOnSharedPreferenceChangeListener(settingsListener)
        app.getSharedPreferences("gallery_profiles", Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(settingsListener)
        DuplicateScanSession.changes.observeForever { refresh() }
        DuplicateScanSession.progress.observeForever { refresh() }
        SyncActivity.state.observeForever { refresh() }
        TransferProgress.state.observeForever { refresh() }
        AutoOrganizeActivity.changes.observeForever { refresh() }
    }

    /**
     * The old panel is removed first because render only builds a panel when none exists, and
     * would otherwise keep showing the previous key's view.
     */
    private fun showPanel(key: String) {
        panelKey = key
        clearPanel()
        refresh()
    }

    /**
     * Removes only the view. panelKey is kept, so callers that want the panel gone for good also
     * null the key.
     */
    private fun clearPanel() { panel?.let(BottomBannerStack::remove); panel = null }

    /**
     * Used on activity switches. The key survives, so the same panel reappears in the next
     * foreground activity.
     */
    private fun clear() {
        clearCounts()
        clearPanel()
        BackupProgressBanner.detach()
    }

    private fun render() {
        val activity = foreground.get() ?: return
        // Finishing or destroyed activities, the unlock screen and themes without colorPrimary get
        // no strip or panel, and anything already shown is cleared.
        if (activity.isFinishing || activity.isDestroyed || activity is AppUnlockActivity ||
            !activity.theme.resolveAttribute(R.attr.colorPrimary, TypedValue(), true)
        ) {
            clear()
            return
        }

        BackupProgressBanner.render(activity)
        val active = TransferProgress.activeForeground()
        val organizerTransfer = active.firstOrNull { it.organizer }
        // While an organizer transfer runs, its transfer panel replaces the
        // organizer panel.
        if (panelKey == "organizer" && organizerTransfer != null) {
            clearPanel()
            panelKey = "transfer:${organizerTransfer.id}"
        }
        val scan = activeScan()
        // Candidates for auto-opening, keyed like panelKey and mapped to the preference plugin
        // that decides whether their progress stage is shown. Order is scan, organizer, then
        // editor jobs.
        val current = buildMap {
            scan?.let { put("scan:${it.id}", DialogPlugin.scan(it.afterTransfer)) }
            if (AutoOrganizeActivity.running) put("organizer", DialogPlugin.ORGANIZE)
            EditorBackgroundWork.edits.forEach { (id, edit) -> put(id, if (
                edit.kind == CountOperation.PHOTO_EDIT) DialogPlugin.PHOTO_EDIT
                else DialogPlugin.VIDEO_EDIT) }
        }
        // The first candidate that is new since the last render and whose progress stage is
        // enabled gets the panel.
        if (panelKey == null ) {
            panelKey = current.entries.firstOrNull { it.key !in previouslyActive &&
                TransferDialogPrefs.stage(activity, it.value, DialogStage.PROGRESS) }?.key
        }
        // Updated on every render, even when a panel is already open, so work that started while
        // another panel was shown is never auto-opened later.
        previouslyActive = current.keys
        // A foreground transfer is the fallback, unless TransferProgress.hidden is set.
        if (panelKey == null && !TransferProgress.hidden) {
            panelKey = active.firstOrNull {
                TransferDialogPrefs.stage(
                    activity, with(TransferProgress) { it.noticePlugin() }, DialogStage.PROGRESS
                )
            }?.let { "transfer:${it.id}" }
        }
        val transfer = panelKey?.removePrefix("transfer:")?.toLongOrNull()
            ?.let(TransferProgress::snapshot)
        // Editor panels take priority and return early. Their progress goes from percent to
        // fraction, so 40 becomes 0.4, and a null percent passes null.
        val editor = panelKey?.let(EditorBackgroundWork.edits::get)
        if (editor != null) {
            if (panel == null) {
                val key = requireNotNull(panelKey)
                panel = CompletionBannerView.create(
                    activity, editor.kind.label, editor.stage, "Open editor",
                    { editor.open.send() },
                    { panelKey = null; clearPanel(); refresh() },
                    progress = true,
                    featureIcon = if (editor.kind == CountOperation.PHOTO_EDIT) R.drawable.ic_edit_photo
                        else R.drawable.ic_edit_video,
                ).also {
                    trackProgressPanel(it, key)
                    BottomBannerStack.attach(activity, it, 10)
                }
            }
            panel?.findViewWithTag<TextView>("banner.detail")?.text = editor.stage
            panel?.findViewWithTag<SharedOperationProgressBar>("banner.progress")
                ?.update(editor.percent?.div(100f))
            showCounts(active)
            return
        }
        val organizerOpen = panelKey == "organizer" && AutoOrganizeActivity.running
        val scanOpen = scan?.let { panelKey == "scan:${it.id}" } == true
        // A key whose work has finished or disappeared closes its panel. This covers transfers
        // that are done, stopped organizer runs, paused or finished scans and finished editor
        // jobs.
        if (panelKey != null && !organizerOpen && !scanOpen &&
            (transfer == null || transfer.done)
        ) {
            panelKey = null
            clearPanel()
        }
        // The panel view is built only once per key. Every later render just rewrites its texts,
        // listeners and progress.
        if (organizerOpen || scanOpen || transfer?.done == false) {
            if (panel == null) {
                val key = requireNotNull(panelKey)
                val operation = when {
                    organizerOpen -> "Auto-organize"
                    scanOpen -> "Duplicate scan"
                    else -> transfer!!.operation.activeLabel
                }
                panel = CompletionBannerView.create(
                    activity, operation, "",
                    when {
                        organizerOpen -> "Turn off"
                        scanOpen -> "Pause"
                        else -> "Stop"
                    },
                    {
                        // The action button turns off auto-organize, pauses the scan, or cancels
                        // the transfer, in that order of precedence.
                        if (organizerOpen) AutoOrganizeStore.setEnabled(activity, false)
                        else if (scanOpen) scan?.let { DuplicateScanSession.pause(it.id) }
                        else transfer?.let { TransferProgress.cancel(it.id) } },
                    {
                        // Only transfer panels call hide. Transfers are auto-opened only while
                        // TransferProgress.hidden is false.
                        if (transfer != null) TransferProgress.hide()
                        panelKey = null
                        clearPanel()
                        refresh()
                    },
                    progress = true,
                    deviceName = DeviceSync.deviceName(activity),
                    onUndo = transfer?.takeIf {
                        it.operation in
                            setOf(TransferProgress.Operation.MOVE, TransferProgress.Operation.COPY)
                    }?.let { { TransferCompletion.requestUndo(activity, it.id) } },
                    leadingIcon = if (scanOpen) R.drawable.ic_duplicates else null,
                    featureIcon = if (organizerOpen) R.drawable.ic_auto_organize else transfer?.let {
                        when (it.operation) {
                            TransferProgress.Operation.MOVE -> R.drawable.ic_move
                            TransferProgress.Operation.COPY -> R.drawable.ic_copy_media
                            TransferProgress.Operation.DELETE -> R.drawable.ic_delete
                        }
                    },
                    rowControls = transfer != null,
                ).also {
                    trackProgressPanel(it, key)
                    BottomBannerStack.attach(activity, it, 10)
                }
            }
            // Click listeners are reattached on every render so they capture the current scan id
            // and activity.
            if (scanOpen) {
                val id = scan!!.id
                val openResults = {
                    activity.startActivity(Intent(activity, MainActivity::class.java)
                        .putExtra("openDuplicateResults", true)
                        .putExtra("duplicateScanId", id)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        ))
                }
                panel?.setOnClickListener { openResults() }
                panel?.findViewWithTag<View>("banner.progress")?.setOnClickListener { openResults() }
                panel?.findViewWithTag<View>("banner.folder")?.setOnClickListener { openResults() }
                panel?.findViewWithTag<View>("banner.detail")?.setOnClickListener { openResults() }
                panel?.findViewWithTag<View>("banner.title")?.setOnClickListener { openResults() }
            }
            if (organizerOpen) {
                panel?.setOnClickListener {
                    activity.startActivity(Intent(activity, MainActivity::class.java)
                        .putExtra("music.navigate.tab", R.id.autoOrganizeFragment)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP))
                }
            }
            // Tapping the panel, folder or detail of a transfer opens its file, using the
            // snapshot's destination and source paths.
            transfer?.let { snapshot ->
                panel?.let { CompletionBannerView.transferOperation(it, snapshot.operation) }
                val openFile = {
                    TransferCompletion.openFile(activity, snapshot.to, snapshot.from)
                }
                panel?.setOnClickListener { openFile() }
                panel?.findViewWithTag<View>("banner.folder")?.setOnClickListener {
                    openFile()
                }
                panel?.findViewWithTag<View>("banner.detail")?.setOnClickListener {
                    openFile()
                }
                // Undo is unavailable once a stop has been requested.
                panel?.findViewWithTag<View>("banner.undo")?.isEnabled =
                    !snapshot.cancelRequested
            }
            val organizer = if (organizerOpen) AutoOrganizeActivity.summary() else null
            if (organizerOpen || transfer != null) {
                panel?.let {
                    OperationThumbnail.bind(it, organizer?.currentFile ?: transfer?.from)
                }
            }
            val scanState = if (scanOpen) scan?.model?.state?.value else null
            // Counts come from the organizer first, then the scan, then the transfer, else 0. A
            // transfer with 3 of 10 files done gives 3 and 10.
            val done = organizer?.moved ?: scanState?.scanned ?: transfer?.files ?: 0
            val total = organizer?.found ?: scanState?.scanTotal ?: transfer?.totalFiles ?: 0
            panel?.findViewWithTag<TextView>("banner.folder")?.text = if (organizerOpen) {
                organizer?.destination?.takeIf { it.isNotBlank() } ?: "Auto-organize"
            } else if (scanOpen) scan!!.label
            else transfer!!.to.substringBeforeLast('/', transfer.to)
            // Byte progress includes the partial bytes of the current file. A transfer with no
            // total bytes passes null, and non-transfer panels pass 0 bytes.
            val progress = operationProgressFraction(
                done, total, if (transfer != null) transfer.bytes + transfer.currentBytes else 0L,
                if (transfer != null) transfer.totalBytes else null
            )
            val fileLabel = "$done / $total files"
            // The fraction is truncated and clamped, so 0.456 shows as "45%" and values outside
            // 0..1 stay within 0..100. A null fraction adds nothing to the title.
            val byteLabel = progress?.let { " · ${(it * 100).toInt().coerceIn(0, 100)}%" }.orEmpty()
            val currentBytes = transfer?.currentFileSize ?: 0L
            val fileSizeLabel = if (transfer != null && currentBytes > 0L) {
                " · ${Formatter.formatShortFileSize(activity, currentBytes)}"
            } else ""
            val phaseLabel = transfer?.let { " · ${it.phase}" }.orEmpty()
            // A transfer title reads, for example, "3 / 10 files · 45% · 2.1 MB · Copying".
            // Organizer and scan titles keep only the file count and percent.
            panel?.findViewWithTag<TextView>("banner.title")?.text =
                "$fileLabel$byteLabel$fileSizeLabel$phaseLabel"
            // The detail shows the current file name after the last slash, or the phase when that
            // name is blank. A scan shows its message instead.
            panel?.findViewWithTag<TextView>("banner.detail")?.text =
                organizer?.let { it.currentFile.substringAfterLast('/').ifBlank { it.phase } }
                    ?: if (scanState != null) scanState.message
                    else transfer?.let { t -> t.from.substringAfterLast('/').ifBlank { t.phase } }.orEmpty()
            panel?.findViewWithTag<SharedOperationProgressBar>("banner.progress")
                ?.update(progress?.toFloat())
        }
        showCounts(active)
    }

    /**
     * The previous activity's strip and panel are cleared before the new activity becomes the
     * target, so nothing stays attached to the old window.
     */
    override fun onActivityResumed(activity: Activity) {
        clear()
        foreground = WeakReference(activity)
        refresh()
    }
    override fun onActivityPaused(activity: Activity) {
        // Only the current foreground activity is handled, so a late pause from an activity that
        // has already been replaced does not wipe the new one's UI.
        if (foreground.get() === activity) {
            handler.removeCallbacks(tick)
            clear()
            foreground.clear()
        }
    }
    override fun onActivityDestroyed(activity: Activity) {
        // The same identity check as on pause. This covers activities destroyed without a matching
        // pause being handled here.
        if (foreground.get() === activity) { clear(); foreground.clear() }
    }
    /**
     * Creation, start, stop and state saving need no action. Only resume, pause and destroy move
     * the foreground reference.
     */
    override fun onActivityCreated(activity: Activity, saved: Bundle?) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
}
