/*
 * Keeps the process-wide queue of duplicate scans and routes each one from queued, through running
 * or paused, to finished, removed or restored from saved history. enqueue builds a Request with
 * its own view model and attaches it to history. runNext then starts the first eligible waiting
 * request, and watch observes that model's state until it pauses or ends. When the scan pauses or
 * ends, watch frees the slot, saves history and calls runNext again. The request list, the active
 * map, the selection and the preview slot are shared by every entry point, and the coroutine work
 * here runs on the Main.immediate dispatcher. Each state change bumps the changes counter so
 * observers can refresh.
 */
package app.iso.gk.utils

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.DocumentsContract
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.iso.gk.model.MediaItemObj
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import app.iso.gk.viewmodel.DuplicateScanTask
import app.obvoto.shared.controls.DialogPlugin
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * All queue, selection and preview state lives in this singleton, so every caller in the process
 * sees and changes the same scans.
 */
object DuplicateScanSession {
    /**
     * One queued, running or saved scan. started and finished mark its lifecycle, a non-null
     * parentId marks a batch child created by publishBatch, and the history flags record whether
     * its groups are in memory or only summarized by matchCount. items is null for folder scans
     * and after the inventory has been released. hadItems is fixed from items when the Request is
     * constructed.
     */
    data class Request(
        val id: Long,
        val label: String,
        var items: List<MediaItemObj>?,
        val tree: Uri?,
        val model: DuplicateFinderViewModel,
        var started: Boolean = false,
        var finished: Boolean = false,
        val trees: List<Uri> = listOfNotNull(tree),
        var reviewed: Boolean = false,
        var completionNotified: Boolean = false,
        var parentId: Long? = null,
        var hadItems: Boolean = items != null,
        var historyLoaded: Boolean = true,
        var historyLoading: Boolean = false,
        var historyReadFailed: Boolean = false,
        var historyPersisted: Boolean = false,
        var removing: Boolean = false,
        var historyWriteFailed: Boolean = false,
        var historyOriginalMessage: String? = null,
        var lastAccess: Long = SystemClock.elapsedRealtime(),
        var historyObserver: Observer<DuplicateFinderViewModel.State>? = null,
        var lastRunAt: Long = 0,
        var completedAt: Long = 0,
        var preparingInput: Boolean = false,
        var historyLoadGeneration: Long = 0,
        val afterTransfer: Boolean = false,
        var awaitingAutomationChoice: Boolean = false,
    ) {
        /**
         * Taken from a saved checkpoint in restorePaused. resumeRecoveredScans clears it before
         * queuing the resume, so each recovery resumes at most once.
         */
        var resumeOnReopen: Boolean = false
        /**
         * Fixed on first access: tree paths, or the item URIs when there are no trees. Callers
         * touch it before items is replaced or nulled, so the key keeps matching the scan's
         * original input.
         */
        val admissionKey: String? by lazy {
            DuplicateScanAdmission.key(
                trees.map { ScanTransferGuard.treePath(it) ?: it.normalizeScheme().toString() },
                if (trees.isEmpty()) (items ?: model.scannedMedia).mapNotNull { it.uri?.toString() }
                else emptyList()
            )
        }
        /**
         * Also evaluated once, from items as they stand at first access, which is why enqueue and
         * restorePaused touch it before items changes.
         */
        val transferScope: ScanTransferScope by lazy {
            ScanTransferGuard.scope(items.orEmpty(), trees, null, false)
        }
    }
    /**
     * Queue order for waiting entries: runNext takes the first eligible one, and moveQueued,
     * runQueuedNow, queueResume and rerun reorder the queue by moving entries within this list.
     */
    private val requests = mutableListOf<Request>()
    /**
     * Requests currently holding a scan slot, keyed by id. runNext fills at most one slot.
     */
    private val active = LinkedHashMap<Long, Request>()
    /**
     * Ids paused only to free the slot for another scan. When watch sees them paused, it marks
     * them resumeQueued so they re-enter the queue.
     */
    private val requeueAfterPause = mutableSetOf<Long>()
    /**
     * Pairs of parent diagnosticId and batch label whose batches were removed, so publishBatch
     * does not recreate them.
     */
    private val dismissedBatches = mutableSetOf<Pair<String, String>>()
    private var selected: Request? = null
    /**
     * Last id read through request with load set. trimLoadedHistory never unloads this entry.
     */
    private var retainedReadId: Long? = null
    /**
     * Last issued id. It is raised to the highest saved id before new ids are issued, so new
     * entries do not reuse saved ids.
     */
    private var sequence = 0L
    /**
     * Captured by most entry points. Methods that need it return early, or return false or null,
     * while it is unset.
     */
    private var application: Application? = null
    /**
     * Model handed out by model() while nothing is selected. It is created once and reused until
     * reloadSavedHistory drops it.
     */
    private var fallback: DuplicateFinderViewModel? = null
    /**
     * A counter whose only purpose is to change. Observers react to the change and ignore the
     * number.
     */
    val changes = MutableLiveData(0L)
    /**
     * Copy of the active scan's state with a combined label, counts and message, published by
     * publishRunningProgress.
     */
    val progress = MutableLiveData(DuplicateFinderViewModel.State())
    var progressRequestId = 0L
        private set
    /**
     * -1 means no preview is held. Otherwise it is the scan id whose groups sit in previewGroups.
     */
    private var previewScanId = -1L
    private var previewGroups: List<List<DuplicateFinderViewModel.Entry>> = emptyList()
    /**
     * Scanning is on unless the setting has been explicitly stored as false.
     */
    fun enabled(context: Context) = context.getSharedPreferences("Settings", 0)
        .getBoolean("DuplicateScansEnabled", true)
    fun unavailableMessage(context: Context) =
        if (enabled(context)) "Unable to queue this scan right now"
        else "Duplicate scanning is off. Turn it on in Duplicates."
    /**
     * Turning scanning off pauses every active request and first records it in requeueAfterPause,
     * so it goes back into the queue. Turning it on resumes recovered scans and restarts the
     * queue. runNext does nothing while scanning is off.
     */
    fun setEnabled(app: Application, on: Boolean) {
        application = app
        app.getSharedPreferences("Settings", 0)
            .edit().putBoolean("DuplicateScansEnabled", on).apply()
        if (!on) {
            active.values.toList().forEach {
                requeueAfterPause += it.id
                pauseRequest(it)
            }
        }
        changed()
        if (on) {
            resumeRecoveredScans()
            runNext()
            TransferAutomation.scanningChanged()
        }
    }
    /**
     * Returns the selected scan's model and starts its history load if its groups are not in
     * memory. Without a selection, it returns a single shared fallback model.
     */
    fun model(app: Application): DuplicateFinderViewModel {
        application = app
        selected?.let {
            it.lastAccess = SystemClock.elapsedRealtime()
            if (!it.historyLoaded) DuplicateScanHistory.load(app, it)
            return it.model
        }
        return fallback ?: DuplicateFinderViewModel(app).also { fallback = it }
    }
    fun selectedId() = selected?.id ?: -1L
    /**
     * With load set, the entry is retained against trimming and its history load is posted to the
     * main looper, so the load runs after the current call returns.
     */
    fun request(id: Long, load: Boolean = true) =
        requests.find { it.id == id }?.also {
            if (load) retainedReadId = id
            if (load) {
                it.lastAccess = SystemClock.elapsedRealtime()
                if (!it.historyLoaded) application?.let { app ->
                    Handler(Looper.getMainLooper()).post {
                        DuplicateScanHistory.load(app, it)
                    }
                }
            }
        }
    val label: String get() = selected?.label ?: "Media"
    fun selectedItems() = selected?.items
    fun selectedQueued(): Boolean = selected?.let { isWaiting(it) } == true
    val folderTree: Uri? get() = selected?.tree
    val folderTrees: List<Uri> get() = selected?.trees ?: emptyList()
    fun all() = requests.toList()
    fun waitingCount() = requests.count { isWaiting(it) }
    /**
     * A request waits when it is not being removed or restarted and has either never started or
     * was paused with resumeQueued. For example, a scan the user paused (resumeQueued false) is
     * not waiting, while one paused by runQueuedNow is.
     */
    fun isWaiting(request: Request) = !request.removing && !restarting.contains(request.id) &&
        (!request.started || request.model.state.value?.resumeQueued == true)
    /**
     * Only top-level scans count; batch children are excluded.
     */
    fun unreadCount() = requests.count { it.parentId == null && hasUnresolvedMatches(it) }
    /**
     * Stores a seen flag per completed top-level scan in the "duplicate_seen" preferences. Without
     * an application, it does nothing.
     */
    fun markCompletedSeen() {
        val sharedPreferences = application?.getSharedPreferences("duplicate_seen", 0)
            ?: return
        val editor = sharedPreferences.edit()
        requests.filter {
            it.parentId == null && it.model.state.value?.completed == true
        }.forEach { editor.putBoolean(it.id.toString(), true) }
        editor.apply()
        changed()
    }
    /**
     * Uses groups.size when groups are loaded, and otherwise the stored matchCount. For example,
     * after trimLoadedHistory a scan with 5 groups has empty groups and matchCount 5, and it still
     * counts as unresolved. Scans marked done never count.
     */
    fun hasUnresolvedMatches(request: Request): Boolean {
        val state = request.model.state.value ?: return false
        val count = if (request.historyLoaded) state.groups.size else state.matchCount
        return !isDone(request.id) && state.completed && count > 0
    }
    fun needsAttention(request: Request) =
        request.finished && request.model.state.value?.let { !it.busy && hasUnresolvedMatches(request) } == true
    /**
     * Done flags live in the "duplicate_done" preferences keyed by id. Without an application,
     * every scan reads as not done.
     */
    fun isDone(id: Long): Boolean {
        val sharedPreferences = application?.getSharedPreferences("duplicate_done", 0)
            ?: return false
        return sharedPreferences.getBoolean(id.toString(), false)
    }
    /**
     * Only a finished scan that is neither running nor busy can be marked done. Its notification
     * is cancelled and its results are kept.
     */
    fun markDone(id: Long): Boolean {
        val request = requests.find { it.id == id } ?: return false
        val state = request.model.state.value ?: return false
        if (request.finished && !state.running && !state.busy) {
            application?.getSharedPreferences("duplicate_done", 0)
                ?.edit()?.putBoolean(id.toString(), true)?.apply()
            activity(
                request,
                "Scan marked done",
                "Results and fingerprints retained"
            )
            application?.getSystemService(NotificationManager::class.java)
                ?.cancel("duplicate:$id", 0x1078)
            changed()
            return true
        }
        return false
    }
    /**
     * SupervisorJob keeps one failed restart, preparation or removal from cancelling the others.
     * Main.immediate runs them on the main thread.
     */
    private val restartScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Ids in the middle of a restart. isWaiting and canRemoveScan both treat them as unavailable
     * until submit clears the mark.
     */
    private val restarting = mutableSetOf<Long>()
    /**
     * Picks the input for the fresh run in this order: folder trees, the request's items, the
     * model's scanned media, and finally the inventory read back from saved history. Any refusal
     * reports a message through callback.
     */
    fun rerun(
        app: Application,
        id: Long,
        callback: (String?) -> Unit
    ) {
        if (!enabled(app)) return callback(unavailableMessage(app))
        val request = requests.find { it.id == id } ?: return callback("Scan is no longer available")
        if (request.id in restarting || request.preparingInput)
            return callback("This scan is still preparing. Please wait a moment.")
        if (request.model.state.value?.busy == true)
            return callback("Wait for deletion to finish before restarting this scan")
        // Marked before any asynchronous work, so a second rerun for the same id is refused at the
        // earlier check.
        restarting += request.id
        // Bumped together with clearing historyLoading, matching removeScan and restorePaused,
        // before the entry is rebuilt.
        request.historyLoadGeneration++
        request.historyLoading = false
        if (request.trees.isNotEmpty()) submit(request, callback, app, null)
        else request.items?.takeIf { it.isNotEmpty() }?.let { submit(request, callback, app, it) }
            ?: request.model.scannedMedia.takeIf { it.isNotEmpty() }
                ?.let { submit(request, callback, app, it) }
            ?: run {
                // The history read answers later. On failure the restart mark is dropped here,
                // because submit never runs.
                DuplicateScanHistory.rerunInventory(app, request) { result ->
                    result.onSuccess { submit(request, callback, app, it) }
                    result.onFailure { restarting.remove(request.id); callback("Could not read saved scan. Please retry.") }
                }
                return
            }
    }
    /**
     * Requires either trees or a non-empty item list. It tears down the previous run and its batch
     * children, resets the same Request in place and queues it again. Any failure in the launched
     * block is reported as a retry message.
     */
    private fun submit(
        request: Request,
        callback: (String?) -> Unit,
        application: Application,
        items: List<MediaItemObj>?
    ) {
        if (request.trees.isEmpty() && items.isNullOrEmpty()) {
            restarting.remove(request.id)
            return callback(
                "No saved media is available for this scan. Choose files or folders for a new scan."
            )
        }
        restartScope.launch {
            try {
                activity(
                    request,
                    "Restart requested",
                    "Stopping current workers before a fresh scan"
                )
                // Workers are stopped first, so no further batches or state updates arrive while
                // the children are being dropped.
                request.model.stopForRestart()
                // Batches published by the previous run belong to results that the fresh run
                // replaces.
                val children = requests.filter { it.parentId == request.id }
                children.forEach {
                    it.removing = true
                    it.historyObserver?.let(it.model.state::removeObserver)
                }
                // wait for pending history writes before dropping the batch entries
                suspendCancellableCoroutine<Unit> { continuation ->
                    DuplicateScanHistory.awaitWrites {
                        children.forEach {
                            application.getSystemService(NotificationManager::class.java)
                                ?.cancel("duplicate:${it.id}", 4216)
                        }
                        continuation.resume(Unit)
                    }
                }
                // Child batches are dropped only after pending history writes have finished, from
                // the saved history too, so they do not come back after a restart.
                suspendCancellableCoroutine<Unit> { RerunDiscardTask(application, children, it)() }
                requests.removeAll(children.toSet())
                clearReviewPreview(request.id)
                // The reset flags make the entry look never started, so isWaiting and runNext
                // treat it as a new queued scan.
                request.model.prepareFreshRun()
                request.items = items
                request.started = false
                request.finished = false
                request.reviewed = false
                request.completedAt = 0
                request.completionNotified = false
                // The fresh state is held in memory, so nothing should be loaded from history for
                // it.
                request.historyLoaded = true
                // Removes any done mark, so the new results can count as unresolved again.
                application.getSharedPreferences("duplicate_done", 0)
                    .edit().remove(request.id.toString()).apply()
                // Moved to the end of the list, so the restarted scan queues behind scans that
                // were already waiting.
                requests.remove(request)
                requests += request
                selected = request
                request.model.state.value = DuplicateFinderViewModel.State(
                    message = "Queued — restarting scan from the beginning"
                )
                activity(
                    request,
                    "Scan restarted",
                    "Fresh scan in the same entry; fingerprints retained"
                )
                // Cleared before runNext, because isWaiting excludes restarting ids and the scan
                // could not otherwise be picked.
                restarting.remove(request.id)
                prepareQueuedInput(application, request)
                changed()
                runNext()
                callback(null)
            } catch (_: Exception) {
                callback("Could not restart scan. Please retry.")
            } finally {
                restarting.remove(request.id)
            }
        }
    }
    /**
     * request(id) retains the entry. Marking happens once, and only for a loaded, completed scan.
     */
    fun markReviewed(id: Long) {
        val request = request(id) ?: return
        if (!request.historyLoaded || request.reviewed) return
        if (request.model.state.value?.completed != true) return
        request.reviewed = true
        application?.let { DuplicateScanHistory.reviewed(it, id) }
        changed()
    }
    /**
     * Reorders only waiting entries and leaves every other entry in its slot. For example, [A
     * running, B, C, D waiting] moving D onto B gives waiting order [D, B, C], and the list
     * becomes [A, D, B, C]. The positions in the activity message are 1-based.
     */
    fun moveQueued(fromId: Long, toId: Long): Boolean {
        val queued = requests.filter(::isWaiting).toMutableList()
        val from = queued.indexOfFirst { it.id == fromId }
        val to = queued.indexOfFirst { it.id == toId }
        if (from < 0 || to < 0 || from == to) return false
        queued.add(to, queued.removeAt(from))
        var index = 0
        for (current in requests.indices) {
            if (isWaiting(requests[current])) requests[current] = queued[index++]
        }
        activity(
            queued[to],
            "Queue reordered",
            "Moved from position ${from + 1} to ${to + 1}"
        )
        changed()
        return true
    }
    /**
     * Refused while any running scan is deleting or has a deletion queued. The chosen entry is
     * placed just before the first running or waiting entry. Running scans are then paused for
     * requeue, and runNext starts the chosen entry once watch frees the slot. The local selected
     * shadows the property.
     */
    fun runQueuedNow(id: Long): Boolean {
        val app = application ?: return false
        if (!enabled(app)) return false
        val selected = requests.find { it.id == id && isWaiting(it) } ?: return false
        if (ScanTransferGuard.blocksScan(selected)) return false
        val runningEntries = active.values.toList()
        if (runningEntries.any { it.model.state.value?.busy == true || it.model.state.value?.deleteQueued == true }) return false
        requests.remove(selected)
        // For example, [X finished, A running, B waiting, C chosen] becomes [X, C, A, B]. If no
        // entry is running or waiting, C goes to the end.
        requests.add(requests.indexOfFirst { it in runningEntries || isWaiting(it) }.takeIf { it >= 0 } ?: requests.size, selected)
        runningEntries.forEach { requeueAfterPause += it.id; pauseRequest(it) }
        activity(selected, "Run requested", "Moved to the front; waiting for the current scan to save progress")
        changed()
        runNext()
        return true
    }
    /**
     * A user pause is removed from requeueAfterPause, so the scan stays paused instead of
     * rejoining the queue.
     */
    fun pause(id: Long) {
        val request = active[id] ?: return
        requeueAfterPause -= id
        pauseRequest(request)
    }
    /**
     * Does nothing without an application. It passes along the current waiting list.
     */
    private fun activity(request: Request, title: String, message: String) {
        DuplicateActivityHistory.recordActivity(
            application ?: return,
            request,
            title,
            message,
            requests.filter(::isWaiting)
        )
    }
    fun hasWork() = active.isNotEmpty() || waitingCount() > 0
    fun runningRequests() = active.values.toList()
    /** The scan itself, run for [model] on the scan dispatcher; [checkpoint] is the state a resume continues. */
    suspend fun run(
        model: DuplicateFinderViewModel,
        trees: List<Uri>,
        items: List<MediaItemObj>,
        checkpoint: DuplicateFinderViewModel.State?,
    ): Pair<List<List<DuplicateFinderViewModel.Entry>>, Int> =
        DuplicateScanTask(model, trees, items, checkpoint ?: DuplicateFinderViewModel.State())()
    /**
     * Only item-based selections match. The key is built the same way enqueue builds it for item
     * input.
     */
    fun sameScope(items: List<MediaItemObj>): Boolean {
        val request = selected ?: return false
        return request.trees.isEmpty() &&
            request.admissionKey == DuplicateScanAdmission.key(
                emptyList(),
                items.mapNotNull { it.uri?.toString() }
            )
    }
    /**
     * Clears historyReadFailed so that a previously failed history load is attempted again.
     */
    fun select(id: Long) {
        val request = requests.find { it.id == id } ?: return
        selected = request
        request.historyReadFailed = false
        request.lastAccess = SystemClock.elapsedRealtime()
        application?.let { if (!request.historyLoaded) DuplicateScanHistory.load(it, request) }
        changed()
    }
    private fun changed() { changes.value = (changes.value ?: 0L) + 1L }
    /**
     * Holds a single preview. Setting one for another scan replaces the earlier one.
     */
    fun setReviewPreview(id: Long, groups: List<List<DuplicateFinderViewModel.Entry>>) {
        previewScanId = id
        previewGroups = groups
    }
    fun clearReviewPreview(id: Long) {
        if (previewScanId == id) {
            previewScanId = -1L
            previewGroups = emptyList()
        }
    }
    /**
     * While a scan runs, its preview groups are returned in place of the state's groups. load is
     * false, so this read neither retains the entry nor triggers a history load.
     */
    fun reviewGroups(id: Long): List<List<DuplicateFinderViewModel.Entry>> {
        val request = request(id, false) ?: return emptyList()
        val state = request.model.state.value ?: return emptyList()
        return if (state.running && previewScanId == id) previewGroups else state.groups
    }
    /**
     * Searches the newest entries first, so when a media id appears in several scans, the group
     * from the last-added entry is returned.
     */
    fun findGroup(id: Long) = requests.asReversed().firstNotNullOfOrNull { request ->
        request.model.state.value?.groups?.firstOrNull { group -> group.any { it.media.id == id } }
    }
    /**
     * Skips scans that are busy or running. A keep mark is carried from the old fingerprint key to
     * the new URI key. For example, if oldKey was kept, it is removed from keeps and the new URI
     * string is added instead.
     */
    fun renamed(oldId: Long, item: MediaItemObj) {
        requests.forEach { request ->
            val model = request.model
            val state = model.state.value ?: return@forEach
            if (state.busy || state.running) return@forEach
            val groups = state.groups.map { group ->
                group.map { entry ->
                    if (entry.media.id != oldId) return@map entry
                    val key = item.uri.toString()
                    if (model.keeps.remove(entry.fingerprint.key))
                        model.keeps += key
                    entry.copy(
                        media = item,
                        fingerprint = entry.fingerprint.copy(key = key)
                    )
                }
            }
            model.state.value = state.copy(groups = groups)
        }
    }
    /**
     * Creates a finished child entry holding one batch's results. Nothing is created for a
     * dismissed batch, for a label that already exists under the parent, or when the parent is
     * unknown.
     */
    fun publishBatch(
        model: DuplicateFinderViewModel,
        label: String,
        entries: List<DuplicateFinderViewModel.Entry>,
        groups: List<List<DuplicateFinderViewModel.Entry>>
    ) {
        val parent = requests.find { it.model === model } ?: return
        if (model.diagnosticId to label in dismissedBatches) return
        if (requests.any { it.parentId == parent.id && it.label == label }) return
        val app = application ?: return
        val batchModel = DuplicateFinderViewModel(app).apply {
            scanOptions = model.scanOptions
            initialized = true
            scannedMedia = entries.map { it.media }
            // Carries over only the keeper recommendations for fingerprints in this batch.
            val keys = entries.map { it.fingerprint.key }.toHashSet()
            keeperRecommendations += model.keeperRecommendations
                .filterKeys { it in keys }
            // The first entry of each group is pre-marked to keep, so a default keeper exists in
            // every group.
            groups.forEach { keeps += it.first().fingerprint.key }
            state.value = DuplicateFinderViewModel.State(
                scanned = entries.size,
                scanTotal = entries.size,
                groups = groups,
                completed = true,
                message = "Batch complete · ${entries.size} files · ${groups.size} likely-match groups",
                likelyCopies = groups.sumOf { it.size - 1 }
            )
        }
        val id = ++sequence
        batchModel.diagnosticId = "${model.diagnosticId}.batch.$id"
        val items = entries.map { it.media }
        // Positional arguments start the entry as already started and finished, so it never waits
        // for a scan slot.
        val batch = Request(
            id, label, items, null, batchModel, true, true,
            parentId = parent.id, completionNotified = true,
            completedAt = System.currentTimeMillis(),
            lastRunAt = parent.lastRunAt
        )
        requests += batch
        DuplicateScanHistory.attach(app, batch)
        DuplicateDiagnostics.mark(
            app,
            model.diagnosticId,
            "batch.results.ready",
            "parent=${parent.id} batch=$id files=${entries.size} " +
                "groups=${batchModel.state.value?.groups?.size}"
        )
        changed()
    }
    fun removed(id: Long) = removed(setOf(id))
    /**
     * Records the removal, then prunes the removed media from every idle, loaded scan. Groups that
     * fall below two entries are dropped, and the other scans are updated by the history callback.
     */
    fun removed(ids: Set<Long>) {
        if (ids.isEmpty()) return
        DuplicateMediaRemovals.ledger.record(ids)
        requests.forEach { request ->
            val model = request.model
            val state = model.state.value ?: return@forEach
            if (state.busy || state.running || !request.historyLoaded) return@forEach
            // For example, removing b turns [a, b, c] into [a, c], and turns [a, b] into [a],
            // which is then dropped.
            val groups = state.groups.map { group -> group.filterNot { it.media.id in ids } }.filter { it.size > 1 }
            if (groups == state.groups) return@forEach
            // Here return@forEach only skips to the next group. Any group that lost its keeper
            // gets its first entry marked to keep.
            groups.forEach {
                if (it.any { entry -> entry.fingerprint.key in model.keeps }) return@forEach
                model.keeps += it.first().fingerprint.key
            }
            model.state.value = state.copy(groups = groups, matchCount = groups.size, message = "${groups.size} likely-match groups")
        }
        application?.let {
            // Unloaded scans cannot be pruned in memory, so their matchCount is replaced with the
            // count reported from history.
            DuplicateScanHistory.removeMedia(it, ids) { counts ->
                counts.forEach { (id, count) ->
                    requests.find { request -> request.id == id && !request.historyLoaded }?.let {
                        val state = it.model.state
                        val current = checkNotNull(state.value)
                        state.value = current.copy(matchCount = count)
                    }
                }
                changed()
            }
        }
        changed()
    }
    /**
     * items.toList() copies the list, so later changes to the caller's list do not alter the
     * queued scan.
     */
    fun start(
        app: Application,
        items: List<MediaItemObj>,
        scope: String,
        options: DuplicateScanOptions = DuplicateScanOptions()
    ) = enqueue(app, items.toList(), null, scope, options = options)
    /**
     * The label is the last path part of the tree document id, taken after any colon. For example,
     * "primary:DCIM/Camera" gives "Camera", "primary:Pictures" gives "Pictures", and "primary:"
     * falls back to "Selected folder".
     */
    fun startFolder(app: Application, tree: Uri): Boolean {
        val id = DocumentsContract.getTreeDocumentId(tree)
        val label = id.substringAfterLast('/').substringAfter(':').ifBlank { "Selected folder" }
        return enqueue(app, null, tree, label)
    }
    /**
     * Applies only to an automation entry that has not started yet. runNext skips the entry while
     * the hold is set.
     */
    fun holdAutomationChoice(id: Long) = requests.find {
        it.id == id && it.afterTransfer && !it.started
    }?.let { it.awaitingAutomationChoice = true } ?: Unit
    fun releaseAutomationChoice(id: Long) {
        requests.find { it.id == id && it.afterTransfer }?.awaitingAutomationChoice = false
        changed()
        runNext()
    }
    /**
     * Applies only to an automation entry that has not finished.
     */
    fun cancelAutomation(id: Long) {
        requests.find { it.id == id && it.afterTransfer && !it.finished }?.let(::cancelRequest)
    }
    /**
     * If the entry already targets exactly this folder, the hold is released and the same id is
     * returned. Otherwise the entry is cancelled and a new unselected automation scan is queued.
     * resultId is set synchronously through onQueued, so it stays null when enqueue declines.
     */
    fun retargetAutomation(app: Application, id: Long, tree: Uri): Long? {
        val request = requests.find { it.id == id && it.afterTransfer } ?: return null
        val state = request.model.state.value
        if (state?.busy == true || state?.deleteQueued == true) return null
        if (request.trees == listOf(tree)) {
            releaseAutomationChoice(id)
            return id
        }
        if (SettingsRestoreGate.active.get()) return null
        if (!request.finished) cancelRequest(request)
        var resultId: Long? = null
        startFolders(
            app,
            listOf(tree),
            request.model.scanOptions,
            selectRequest = false,
            afterTransfer = true
        ) { resultId = it }
        return resultId
    }
    /**
     * Duplicate trees are dropped before labelling, and an empty list returns false. One folder is
     * labelled by its last path part: the file path for file URIs, otherwise the tree document id.
     * Several folders are labelled by count; for example, three trees with one repeat give "2
     * folders".
     */
    fun startFolders(
        app: Application,
        trees: List<Uri>,
        options: DuplicateScanOptions = DuplicateScanOptions(),
        selectRequest: Boolean = true,
        afterTransfer: Boolean = false,
        onQueued: ((Long) -> Unit)? = null
    ) = trees.distinct().takeIf { it.isNotEmpty() }?.let { distinct ->
        val label = if (distinct.size == 1) {
            (if (distinct.first().scheme == "file") distinct.first().path.orEmpty()
            else DocumentsContract.getTreeDocumentId(distinct.first())).substringAfterLast('/')
        } else "${distinct.size} folders"
        enqueue(
            app,
            null,
            distinct.first(),
            label,
            distinct,
            options,
            selectRequest,
            afterTransfer,
            onQueued
        )
    } ?: false
    /**
     * An unfinished top-level scan with the same non-null admission key is reused and selected
     * instead of adding a new entry. Automation requests skip that reuse. The restore gate is
     * checked only after the reuse step.
     */
    private fun enqueue(
        application: Application,
        items: List<MediaItemObj>?,
        tree: Uri?,
        label: String,
        trees: List<Uri> = listOfNotNull(tree),
        options: DuplicateScanOptions = DuplicateScanOptions(),
        selectRequest: Boolean = true,
        afterTransfer: Boolean = false,
        onQueued: ((Long) -> Unit)? = null
    ): Boolean {
        if (!enabled(application)) return false
        val admissionKey = DuplicateScanAdmission.key(
            trees.map { ScanTransferGuard.treePath(it) ?: it.normalizeScheme().toString() },
            if (trees.isEmpty()) items.orEmpty().mapNotNull { it.uri?.toString() } else emptyList()
        )
        requests.find { !afterTransfer && !it.finished && it.parentId == null && admissionKey != null &&
                    it.admissionKey == admissionKey }
                    ?.let {
                        if (selectRequest) select(it.id)
                        DuplicateDiagnostics.mark(
                            application,
                            it.model.diagnosticId,
                            "queue.reused",
                            "request=${it.id} same scope already pending"
                        )
                        return true
                    }
        if (!enabled(application) || SettingsRestoreGate.active.get()) return false
        this.application = application
        // Saved history may hold higher ids than this session has issued, so the counter is raised
        // first.
        sequence = maxOf(sequence, DuplicateScanHistory.maxId(application))
        val model = DuplicateFinderViewModel(application).apply {
            scanLabel = label
            scanOptions = options
            automated = afterTransfer
            initialized = true
            state.value = DuplicateFinderViewModel.State(
                message = "Queued — waiting for a scan slot"
            )
        }
        val request = Request(
            ++sequence, label, items, tree, model, trees = trees, afterTransfer = afterTransfer
        )
        // Touching both lazy values pins them to the original items before prepareQueuedInput
        // replaces items.
        request.admissionKey
        request.transferScope
        requests += request
        if (selectRequest) selected = request
        DuplicateScanHistory.attach(application, request)
        DuplicateDiagnostics.mark(
            application,
            model.diagnosticId,
            "queue.add",
            "request=${request.id} items=${items?.size ?: 0} trees=${trees.size} waiting=${waitingCount()}"
        )
        // waitingCount already includes this entry, so the first scan in an empty queue reports
        // position 1.
        activity(request, "Scan queued", "Added to queue at position ${waitingCount()}")
        prepareQueuedInput(application, request)
        onQueued?.invoke(request.id)
        changed()
        runNext()
        return true
    }
    /**
     * Only item-based scans with items are prepared. preparingInput blocks runNext from starting
     * the entry and blocks rerun from restarting it until the work ends.
     */
    private fun prepareQueuedInput(application: Application, request: Request) {
        val items = request.items ?: return
        if (items.isEmpty() || request.trees.isNotEmpty()) return
        request.admissionKey
        request.transferScope
        request.preparingInput = true
        restartScope.launch {
            prepareQueuedInputWork(request, application, items)
        }
    }
    /**
     * The rediscovered list replaces items. It is persisted only if the request is still queued,
     * because it may have been removed meanwhile. Cancellation is swallowed quietly, other
     * failures are logged as diagnostics, and the finally block always clears the flag and retries
     * the queue.
     */
    private suspend fun prepareQueuedInputWork(
        request: Request,
        application: Application,
        items: List<MediaItemObj>,
    ) {
        try {
            val saved = DuplicateQueuedCandidates.rediscover(
                application,
                items,
                request.id
            )
            request.items = saved
            if (requests.any { it.id == request.id }) {
                DuplicateQueuedCandidates.persist(application, request.id, saved)
            }
        } catch (_: CancellationException) {
        } catch (_: Exception) {
            DuplicateDiagnostics.mark(
                application,
                request.model.diagnosticId,
                "queued.persist.failed",
                "request=${request.id} items=${items.size}"
            )
        } finally {
            request.preparingInput = false
            runNext()
            changed()
        }
    }
    /**
     * Picks the first waiting entry that is not on hold for an automation choice and not blocked
     * by a transfer. It also skips entries whose admission key matches a running scan. Automation
     * entries also wait while moves are pending or auto-organize is running. With nothing
     * eligible, blocked entries get a waiting message, set only when it differs from the current
     * one.
     */
    private fun runNext() {
        val app = application ?: return
        if (!enabled(app)) return
        // one scan runs at a time
        while (active.size < 1) {
            val next = requests.firstOrNull {
                isWaiting(it) && !it.awaitingAutomationChoice &&
                    !(it.afterTransfer && (MoveQueue.pendingCount > 0 || AutoOrganizeActivity.running)) &&
                !ScanTransferGuard.blocksScan(it) && active.values.none { running ->
                    it.admissionKey != null && running.admissionKey == it.admissionKey
                }
            } ?: run {
                requests.filter { isWaiting(it) && ScanTransferGuard.blocksScan(it) }.forEach { blocked ->
                    val state = blocked.model.state.value
                    if (state != null &&
                        state.message != "Queued — waiting for Move or Copy to finish in this folder"
                    ) {
                        blocked.model.state.value = state.copy(
                            message = "Queued — waiting for Move or Copy to finish in this folder"
                        )
                    }
                }
                return
            }
            // Stops instead of skipping to a later entry, so queue order is kept while the first
            // eligible entry is still preparing.
            if (next.preparingInput) return
            // A started entry that is waiting can only be a paused scan queued to resume, so the
            // scan continues rather than restarting.
            val resume = next.started
            active[next.id] = next
            next.started = true
            next.lastRunAt = System.currentTimeMillis()
            if (!resume) next.model.initialized = false
            DuplicateDiagnostics.mark(
                app,
                next.model.diagnosticId,
                "queue.start",
                "request=${next.id}"
            )
            activity(
                next,
                if (resume) "Scan resumed" else "Scan started",
                if (resume) "Resuming processing" else "Processing started"
            )
            try {
                ContextCompat.startForegroundService(app, Intent(app, DuplicateScanService::class.java))
                // Only fresh scans get an observer here. A resumed scan keeps the observer from
                // its first start, because watch returns early on pause without detaching.
                if (resume) next.model.resume() else {
                    next.model.scan(next.items.orEmpty(), next.tree, next.trees)
                    DuplicateScanCompletion.success(
                        next.label,
                        DialogPlugin.scan(next.afterTransfer).startedTitle()
                    )
                    watch(next)
                }
                changed()
            } catch (_: Exception) {
                // A failed start marks the entry finished and frees its slot. The loop then moves
                // on, and a further pass is posted to the main looper.
                next.model.state.value = DuplicateFinderViewModel.State(
                    message = "Scan could not start. Reopen the app and try again."
                )
                activity(
                    next,
                    "Scan failed to start",
                    "Scan could not start. Reopen the app and try again."
                )
                next.finished = true
                next.completedAt = System.currentTimeMillis()
                active.remove(next.id)
                DuplicateScanHistory.save(app, next)
                changed()
                Handler(Looper.getMainLooper()).post { runNext() }
            }
        }
    }
    /**
     * Follows one request until it ends. done stops any callback that arrives after detaching.
     * Pause callbacks free the slot but leave the observer attached, so a later resume is still
     * tracked.
     */
    private fun watch(request: Request) {
        var done = false
        val observer = object : Observer<DuplicateFinderViewModel.State> {
            override fun onChanged(value: DuplicateFinderViewModel.State) {
                if (done) return
                // Progress is published only while this request is the one in the slot.
                if (active[request.id] === request) publishRunningProgress()
                if (value.paused) {
                    // a paused scan frees its slot; scans paused for another run go back into the queue
                    if (!value.resumeQueued && active.remove(request.id) != null) {
                        if (requeueAfterPause.remove(request.id)) {
                            request.model.state.value = value.copy(
                                resumeQueued = true,
                                message = "Queued to resume — waiting for a scan slot"
                            )
                        }
                        activity(request, "Scan paused", "Saved progress; paused candidate kept")
                        changed()
                        runNext()
                    }
                    return
                }
                // A running scan, or one queued to resume, has not ended, so it is left alone.
                if (value.running || value.resumeQueued) return
                done = true
                request.model.state.removeObserver(this)
                active.remove(request.id)
                requeueAfterPause.remove(request.id)
                request.finished = true
                request.completedAt = System.currentTimeMillis()
                // Only completed top-level scans produce a completion summary. Batch children and
                // stopped scans produce none.
                if (value.completed && request.parentId == null) DuplicateScanCompletion.enqueue(DuplicateScanCompletion.Summary(
                    request.id, request.label, value.scanned, value.groups.size, if (request.afterTransfer) "Automation complete" else "Scan complete"))
                activity(
                    request,
                    if (value.completed) "Scan complete" else "Scan stopped",
                    if (value.completed) "${value.likelyCopies} total files flagged across ${value.groups.size} likely-match groups"
                    else "Scan ended before completion"
                )
                DuplicateScanCheckpoint.clear(request.model.checkpointFile, request.model.diagnosticId)
                application?.let { DuplicateScanHistory.save(it, request) }
                changed()
                runNext()
            }
        }
        request.model.state.observeForever(observer)
    }
    /**
     * An existing entry with the checkpoint's run id is reused only when it is finished but
     * incomplete and not busy. A matching entry in any other state makes this call return.
     * Otherwise a new started entry is built, taking candidates only when the scan has no trees.
     */
    fun restorePaused(app: Application, saved: DuplicateScanCheckpoint.Saved) {
        val restoredSelection = requests.find { it.model.diagnosticId == saved.runId }
        if (restoredSelection != null && (!restoredSelection.finished ||
                restoredSelection.model.state.value?.completed == true ||
                restoredSelection.model.state.value?.busy == true)
        ) return
        application = app
        val model = restoredSelection?.model ?: DuplicateFinderViewModel(app)
        val restored = restoredSelection ?: Request(
            ++sequence,
            saved.label,
            saved.candidates.takeIf { saved.trees.isEmpty() },
            saved.trees.firstOrNull(),
            model,
            started = true,
            finished = false,
            trees = saved.trees,
            afterTransfer = saved.automated
        )
        restored.apply {
            historyLoadGeneration++
            historyLoading = false
            historyReadFailed = false
            historyLoaded = true
        }
        restored.started = true
        restored.finished = false
        restored.completionNotified = false
        restored.completedAt = 0
        restored.resumeOnReopen = saved.resumeOnReopen
        restored.items = saved.candidates.takeIf { saved.trees.isEmpty() }
        model.checkpointFile = DuplicateScanCheckpoint.file(app, saved.runId)
        val restoredChildren = requests.filter {
            it.parentId != null && it.model.diagnosticId.startsWith(saved.runId + ".batch.")
        }
        // Takes the larger of the saved count and the children's count. Children are grouped by
        // the label before " · Batch ", and a group's " · All batches" entry is used when present;
        // otherwise its batches are summed. For example, "X · Batch 1" 4, "X · Batch 2" 3 and "X ·
        // All batches" 6 give 6, so a saved count of 5 becomes 6.
        val checkpointLikely = maxOf(
            saved.likelyCopies,
            restoredChildren.groupBy { childRequest ->
                childRequest.label.substringBeforeLast(" · Batch ")
                    .removeSuffix(" · All batches")
            }.values.sumOf { children ->
                children.firstOrNull { it.label.endsWith(" · All batches") }?.model?.state?.value?.likelyCopies ?: children.sumOf { it.model.state.value?.likelyCopies ?: 0 }
            }
        )
        val checkpointBatches = maxOf(
            saved.batchesDone,
            restoredChildren.count { !it.label.endsWith(" · All batches") }
        )
        model.restore(saved.copy(likelyCopies = checkpointLikely, batchesDone = checkpointBatches))
        // The lazy keys are pinned from the candidates before items is dropped.
        restored.apply { admissionKey; transferScope; items = null }
        if (restoredSelection == null) {
            requests += restored
            DuplicateScanHistory.attach(app, restored)
        }
        selected = restored
        val restoredBatches = requests.filter {
            it.parentId != null && it.model.diagnosticId.startsWith(saved.runId + ".batch.")
        }
        // Batches from this run are moved under the restored entry, in memory and in saved
        // history.
        restoredBatches.forEach { it.parentId = restored.id }
        DuplicateScanHistory.reparent(app, restoredBatches.map { it.id }, restored.id)
        activity(
            restored,
            "Scan recovered",
            "Saved progress restored after interruption"
        )
        DuplicateDiagnostics.mark(
            app,
            model.diagnosticId,
            "queue.restored",
            "request=${restored.id}"
        )
        watch(restored)
        changed()
        resumeRecoveredScans()
    }
    /**
     * Only runs in the foreground, with scanning enabled and no settings restore in progress.
     */
    internal fun resumeRecoveredScans() {
        if (!WorkCoordinator.isForeground()) return
        val app = application ?: return
        if (!enabled(app) || SettingsRestoreGate.active.get()) return
        requests.filter { it.resumeOnReopen && !it.finished && !it.removing }
            .forEach { it.resumeOnReopen = false; queueResume(it) }
    }
    /**
     * Ids already present are skipped. Saved scans come back finished with historyLoaded false, so
     * their groups load on demand. If nothing is selected, the newest top-level scan is selected.
     */
    fun restoreHistory(
        app: Application,
        records: List<DuplicateScanHistory.Record>,
        dismissed: Set<Pair<String, String>>
    ) {
        application = app
        dismissedBatches += dismissed
        records.forEach { record ->
            if (requests.any { it.id == record.id }) return@forEach
            val model = DuplicateFinderViewModel(app).apply {
                initialized = true
                scanOptions = record.state.options
                diagnosticId = record.diagnostic
                state.value = record.state
            }
            val request = Request(
                record.id, record.label, null, record.trees.firstOrNull(), model,
                started = true, finished = true, trees = record.trees, reviewed = record.reviewed,
                completionNotified = true, parentId = record.parent, hadItems = record.hadItems,
                historyLoaded = false, historyPersisted = true,
                lastRunAt = record.lastRunAt, completedAt = record.completedAt
            )
            requests += request
            DuplicateScanHistory.attach(app, request)
        }
        sequence = maxOf(sequence, records.maxOfOrNull(DuplicateScanHistory.Record::id) ?: 0L)
        if (selected == null) selected = requests.filter { it.parentId == null }.maxByOrNull { it.id }
        changed()
    }
    /**
     * Throws IllegalStateException while any scan is active or waiting. Otherwise it drops every
     * entry, observer and preview and rebuilds the list from saved history.
     */
    fun reloadSavedHistory(app: Application) {
        check(!hasWork()) { "Wait for scans to finish before restoring duplicate data" }
        requests.forEach { request -> request.historyObserver?.let(request.model.state::removeObserver) }
        requests.clear()
        selected = null
        retainedReadId = null
        dismissedBatches.clear()
        previewGroups = emptyList()
        previewScanId = -1L
        progress.value = DuplicateFinderViewModel.State()
        fallback = null
        restoreHistory(
            app,
            DuplicateScanHistory.summaries(app),
            DuplicateScanHistory.dismissed(app)
        )
    }
    /**
     * Drops the inventory and review preview of every entry backed by this model.
     */
    fun releaseDeleteInventory(model: DuplicateFinderViewModel) {
        requests.filter { it.model === model }.toList().forEach {
            it.items = null
            clearReviewPreview(it.id)
        }
    }
    /**
     * Only entries that originally had an item list get the model's scanned media back.
     */
    fun restoreDeleteInventory(model: DuplicateFinderViewModel) {
        requests.filter { it.model === model && it.hadItems }.toList().forEach {
            it.items = model.scannedMedia
        }
    }
    /**
     * Persisted entries are marked unloaded, so their next access reloads results from history.
     */
    fun reloadFailedDelete(model: DuplicateFinderViewModel) {
        requests.filter { it.model === model && it.historyPersisted }.toList().forEach {
            it.historyLoaded = false
        }
    }
    /**
     * Frees memory for idle, saved, fully loaded scans, sparing the selected entry, the retained
     * entry and entries still being saved. The group count moves into matchCount so counts still
     * show. The model's caches are also cleared.
     */
    fun trimLoadedHistory() {
        requests.filter {
            with(it) { finished && historyLoaded && historyPersisted && !historyLoading } &&
                it.model.state.value?.busy != true && !it.removing && !it.historyWriteFailed
        }.filter { it !== selected && it.id != retainedReadId && !DuplicateScanHistory.isSaving(it.id) }
            .forEach { request ->
            request.historyLoaded = false
            val state = request.model.state.value!!
            request.model.state.value = state.copy(groups = emptyList(), matchCount = state.groups.size)
            request.model.cancelQualityAnalysis()
            request.items = null
            request.model.scannedMedia = emptyList()
            request.model.keeps.clear()
            request.model.keeperRecommendations.clear()
            request.model.qualitySamples.clear()
        }
    }
    fun historyStatusChanged() = changed()
    fun transfersChanged() { runNext(); changed() }
    /**
     * Clears the failure flag and restores the message saved before the failure, or a default
     * saving message.
     */
    fun retryHistory(app: Application, r: Request) {
        r.historyWriteFailed = false
        r.model.state.value = r.model.state.value!!.copy(
            message = r.historyOriginalMessage ?: "Saving history…"
        )
    }
    /**
     * Refused during a restart, or when the scan or any of its children is being removed, is busy,
     * or has a deletion queued.
     */
    fun canRemoveScan(id: Long): Boolean {
        val request = requests.find { it.id == id } ?: return false
        if (request.id in restarting) return false
        return requests.filter { it.id == id || it.parentId == id }.none {
            it.removing || it.model.state.value?.let { state ->
                state.busy || state.deleteQueued
            } == true
        }
    }
    /**
     * Returns null when the scan is unknown or cannot be removed. The dialog wording differs for
     * finished and unfinished scans. The failure toast is shown only while the fragment is still
     * added.
     */
    fun confirmDeleteSaved(fragment: Fragment, id: Long): AlertDialog? {
        val request = requests.find { it.id == id } ?: return null
        if (!canRemoveScan(id)) return null
        return MaterialAlertDialogBuilder(fragment.requireContext())
            .setTitle(if (request.finished) "Delete saved scan?" else "Remove scan?")
            .setMessage(
                if (request.finished) "Files not covered by another saved scan will need a full scan next time. " +
                    "This removes the saved results, not your media."
                else "Stop and remove this scan from the queue and saved scans? Your media will not be deleted."
            )
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Confirm") { _, _ ->
                removeScan(fragment.requireActivity().application, id) { failure ->
                    if (failure != null && fragment.isAdded)
                        Toast.makeText(fragment.requireContext(), "Could not remove scan. Try again.", Toast.LENGTH_LONG).show()
                }
            }
            .show()
    }
    /**
     * An unknown id reports success. Finished scans go through removeSaved. Unfinished ones are
     * marked removing at once, so isWaiting drops them, and are then stopped asynchronously.
     */
    fun removeScan(app: Application, id: Long, callback: (Throwable?) -> Unit = {}) {
        val request = requests.find { it.id == id } ?: return callback(null)
        if (!canRemoveScan(id)) return callback(IllegalStateException("Wait for this scan's deletion or update to finish"))
        if (request.finished) return removeSaved(app, id, callback)
        request.removing = true
        request.historyLoadGeneration++
        request.historyLoading = false
        changed()
        restartScope.launch {
            removeScanWork(request, app, id, callback)
        }
    }
    /**
     * Stops the scan, detaches the entry and its children, clears its slot and requeue mark, and
     * removes them from the list. If the removed scan was selected, the newest top-level scan is
     * selected. Then the checkpoint, the notification and the saved history are cleared, and the
     * queue continues in the history callback.
     */
    private suspend fun removeScanWork(
        request: Request,
        application: Application,
        id: Long,
        callback: (Throwable?) -> Unit,
    ) {
        try {
            request.model.stopForRestart()
            val removing = requests.filter { it.id == id || it.parentId == id }
            removing.forEach {
                it.removing = true
                it.historyObserver?.let(it.model.state::removeObserver)
            }
            active.remove(id)
            requeueAfterPause.remove(id)
            requests.removeAll(removing.toSet())
            if (selected?.id == id) selected = requests.filter { it.parentId == null }
                .maxByOrNull { it.id }
            DuplicateScanCheckpoint.clear(request.model.checkpointFile, request.model.diagnosticId)
            application.getSystemService(NotificationManager::class.java)
                ?.cancel("duplicate:$id", 4216)
            DuplicateScanHistory.remove(application, removing.map { it.id }.toSet(), emptySet(), null) { failure ->
                changed()
                runNext()
                callback(failure)
            }
        } catch (e: Exception) {
            request.removing = false
            changed()
            callback(e)
        }
    }
    /**
     * Only finished scans with no busy or queued deletion can be removed.
     */
    fun removeSaved(app: Application, id: Long, callback: (Throwable?) -> Unit = {}) {
        val request = requests.find { it.id == id } ?: return callback(null)
        val removing = requests.filter { it.id == id || it.parentId == id }
        if (!request.finished || removing.any { it.model.state.value?.busy == true || it.model.state.value?.deleteQueued == true })
            return callback(IllegalStateException("Scan is active"))
        val removedIds = removing.map(Request::id).toSet()
        // fingerprints still needed by scans that have not finished
        val retainedKeys = requests.filter { it.id !in removedIds && !it.finished }
            .flatMap { it.items ?: it.model.scannedMedia }
            .map { DuplicateFingerprintCache.get(app).key(it.uri) }
            .toSet()
        // Removing a batch child records its parent and label as dismissed, so publishBatch does
        // not recreate it. The record is undone if removal fails.
        val dismiss = request.parentId?.let { parentId ->
            requests.find { it.id == parentId }?.model?.diagnosticId?.let { it to request.label }
        }
        dismiss?.let(dismissedBatches::add)
        // Marking the entries busy blocks other actions on them while the history removal runs.
        removing.forEach {
            it.removing = true
            it.model.state.value = it.model.state.value!!.copy(message = "Removing saved scan…", busy = true)
        }
        DuplicateScanHistory.remove(app, removedIds, retainedKeys, dismiss) { failure ->
            if (failure == null) {
                activity(
                    request,
                    "Saved scan removed",
                    "Removed saved scan results; media unchanged"
                )
                removing.forEach {
                    it.historyObserver?.let(it.model.state::removeObserver)
                    app.getSystemService(NotificationManager::class.java)
                        .cancel("duplicate:${it.id}", 0x1078)
                }
                requests.removeAll { it.id in removedIds }
                // The new selection prefers a running scan, then the newest top-level scan.
                if (selected?.id in removedIds) selected = active.values.firstOrNull()
                    ?: requests.filter { it.parentId == null }.maxByOrNull(Request::id)
                changed()
            } else {
                removing.forEach {
                    it.removing = false
                    it.model.state.value = it.model.state.value!!.copy(
                        message = "Could not remove saved scan. Try again.",
                        busy = false
                    )
                }
                dismiss?.let(dismissedBatches::remove)
            }
            callback(failure)
        }
    }
    fun pauseSelected() {
        selected?.let { pause(it.id) }
    }
    /**
     * Pauses only a scan that is running and is neither paused nor already pausing. The model
     * finishes its current file first.
     */
    private fun pauseRequest(request: Request) {
        val state = request.model.state.value
        if (state != null && state.running && !state.paused && !state.pausing) {
            activity(
                request,
                "Pause requested",
                "Finishing current file before pausing"
            )
            request.model.pause()
        }
    }
    fun resumeSelected() = selected?.let { queueResume(it) } ?: false
    /**
     * Checks run in this order: batch children, scans being removed and busy scans are refused;
     * waiting or running scans need nothing; unfinished paused scans are queued to resume;
     * incomplete scans are rerun; completed scans are refused.
     */
    fun resumeExisting(app: Application, id: Long, callback: (String?) -> Unit) {
        if (!enabled(app)) return callback(unavailableMessage(app))
        val request = requests.find { it.id == id } ?: return callback("Scan is no longer available")
        val state = request.model.state.value ?: return callback("Scan is not ready")
        if (request.parentId != null || request.removing || state.busy || state.deleteQueued) {
            return callback("Wait for deletion to finish before resuming this scan")
        }
        if (isWaiting(request) || state.running && !state.paused) return callback(null)
        if (!request.finished && state.paused) {
            queueResume(request); return callback(null)
        }
        if (!state.completed) return rerun(app, id, callback)
        callback("This scan has already completed")
    }
    /**
     * Returns true without change when the scan is finished, not paused or already queued.
     * Otherwise the scan moves to the end of the list and becomes waiting again through
     * resumeQueued.
     */
    private fun queueResume(request: Request): Boolean {
        val app = application ?: return false
        if (!enabled(app)) return false
        val state = request.model.state.value ?: return false
        if (request.finished || !state.paused || state.resumeQueued) return true
        requests.remove(request)
        requests += request
        request.model.state.value = state.copy(
            resumeQueued = true,
            message = "Queued to resume — waiting for a scan slot"
        )
        activity(
            request,
            "Resume queued",
            "Added to queue at position ${waitingCount()}"
        )
        changed()
        runNext()
        return true
    }
    fun cancelSelected() {
        selected?.let {
            val state = it.model.state.value
            // A scan that is deleting has its deletion stopped instead of the scan being
            // cancelled.
            if (state?.busy == true) it.model.stopDeletion() else cancelRequest(it)
        }
    }
    /**
     * A never-started entry is marked started and finished at once, so isWaiting drops it
     * immediately. Its inventory is read back from history when items is null and it has no trees.
     * A running scan is cancelled through its model, and watch records the end.
     */
    private fun cancelRequest(request: Request) {
        requeueAfterPause -= request.id
        if (!request.started) {
            val recoveredAtCancel = request.items
            request.started = true
            request.finished = true
            if (recoveredAtCancel != null || request.trees.isNotEmpty()) {
                return finishCanceled(request, recoveredAtCancel.orEmpty())
            }
            // the queued inventory was released; read it back before finishing
            restartScope.launch {
                val app = application
                val recovered = if (app == null) emptyList<MediaItemObj>()
                else suspendCancellableCoroutine<List<MediaItemObj>> { continuation ->
                    DuplicateScanHistory.rerunInventory(app, request) { result ->
                        continuation.resume(result.getOrDefault(emptyList()))
                    }
                }
                finishCanceled(request, recovered)
            }
            return
        }
        if (!request.finished) {
            activity(request, "Cancel requested", "Scan cancellation requested")
            request.model.cancel()
        }
    }
    /**
     * The inventory is set while the activity is recorded and dropped afterwards. The checkpoint
     * is left in place while input preparation is still running.
     */
    private fun finishCanceled(request: Request, recovered: List<MediaItemObj>) {
        request.items = recovered
        activity(request, "Queued scan canceled", "Removed from queue before processing")
        request.model.state.value = DuplicateFinderViewModel.State(
            message = "Queued scan canceled. No files changed."
        )
        request.items = null
        if (!request.preparingInput) {
            DuplicateScanCheckpoint.clear(
                request.model.checkpointFile,
                request.model.diagnosticId
            )
        }
        changed()
        runNext()
    }
    /**
     * Reports the first active scan, with running and queued counts appended to its message.
     */
    private fun publishRunningProgress() {
        val request = active.values.firstOrNull() ?: return
        val state = request.model.state.value ?: return
        progressRequestId = request.id
        progress.value = state.copy(
            message = "${request.label} · ${state.message} · ${active.size} running · ${waitingCount()} queued"
        )
    }
    fun pauseActive() = active.keys.toList().forEach { pause(it) }
    fun cancelActive() = active.values.toList().forEach { cancelRequest(it) }
    fun cancelRunning(id: Long) { active[id]?.let(::cancelRequest) }
}
