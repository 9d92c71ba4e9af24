/*
 * Tracks copy, move and delete batches in a process-wide registry keyed by increasing ids, and
 * publishes one chosen batch to LiveData for display. A worker registers a batch, then reports its
 * start, each file, byte progress, each file's outcome and the finish. Each report swaps in a new
 * immutable State under the object's lock and republishes. Cancellation sets a flag that the
 * worker polls through shouldStop, and it runs the batch's callback on the main thread. Finished
 * records stay until registration prunes them past 40.
 */
package app.iso.gk.utils

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.MutableLiveData
import app.iso.gk.model.MediaItemObj
import app.obvoto.shared.controls.DialogPlugin
import java.io.File
import kotlin.math.max

/** Main-thread process-local transfer state. Each copy/move batch owns a unique id. */
object TransferProgress {
    enum class Operation(val activeLabel: String, val queuedLabel: String) {
        MOVE("Moving", "Move queued"),
        COPY("Copying", "Copy queued"),
        DELETE("Deleting", "Delete queued")
    }

    data class State(
        val id: Long,
        val copy: Boolean,
        val totalFiles: Int,
        val totalBytes: Long,
        val from: String = "",
        val to: String = "",
        val files: Int = 0,
        val successful: Int = 0,
        val skipped: Int = 0,
        val bytes: Long = 0L,
        val currentBytes: Long = 0L,
        val started: Long = 0L,
        val elapsed: Long = 0L,
        val phase: String = "Queued",
        val canceled: Boolean = false,
        val cancelRequested: Boolean = false,
        val done: Boolean = false,
        val foreground: Boolean = true,
        val indexStatus: String = "",
        val operation: Operation = if (copy) Operation.COPY else Operation.MOVE,
        val currentFileSize: Long = 0L,
        val organizer: Boolean = false
    )

    /**
     * Holds only the batch that publish picks, with elapsed recomputed at publish time, so
     * observers see one batch rather than the list.
     */
    val state = MutableLiveData<State?>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Insertion order makes "first" mean the oldest registered batch, which both publish and
     * pruning rely on.
     */
    private val records = LinkedHashMap<Long, State>()
    private val cancelActions = LinkedHashMap<Long, () -> Unit>()
    private var sequence = 0L
    /**
     * Shared by all batches, so the 150 ms throttle in bytes applies across every batch, not per
     * batch.
     */
    private var lastPublish = 0L
    /**
     * Nothing in publish reads this flag, so hide and reveal only change it and republish the
     * current snapshot.
     */
    var hidden = false
        private set

    /**
     * Organizer wins over DELETE; otherwise transfer receives true for a move and false for a
     * copy.
     */
    internal fun State.noticePlugin(): DialogPlugin =
        when {
            organizer -> DialogPlugin.ORGANIZE
            operation == Operation.DELETE -> DialogPlugin.DELETE
            else -> DialogPlugin.transfer(!copy)
        }

    /**
     * The from and to paths come only from the first item, using nameRaw before name. An empty
     * list gives an empty from and the bare folder as to. The default total clamps negative sizes,
     * so sizes 100, -1 and 50 give 150.
     */
    @Synchronized
    fun register(copy: Boolean, items: List<MediaItemObj>, folder: String, foreground: Boolean = true,
                 totalBytes: Long = items.sumOf { it.size.coerceAtLeast(0) }, organizer: Boolean = false): Long {
        val first = items.firstOrNull()
        return registerBatch(
            copy, items.size, totalBytes,
            first?.let { File(it.folderPath.orEmpty(), it.nameRaw ?: it.name).path }.orEmpty(),
            first?.let { File(folder, it.nameRaw ?: it.name).path } ?: folder,
            foreground, if (copy) Operation.COPY else Operation.MOVE, organizer
        )
    }

    @Synchronized
    fun registerBatch(copy: Boolean, totalFiles: Int, totalBytes: Long, from: String, to: String,
                      foreground: Boolean = true,
                      operation: Operation = if (copy) Operation.COPY else Operation.MOVE,
                      organizer: Boolean = false,
                      onCancel: (() -> Unit)? = null): Long {
        // Ids start at 1 and are never reused, so 0 is never issued.
        val id = ++sequence
        records[id] = State(
            id, copy, totalFiles, totalBytes, from = from, to = to,
            foreground = foreground, operation = operation, organizer = organizer
        )
        onCancel?.let { cancelActions[id] = it }
        // A hidden transfer reappears for every new user-started operation.
        if (foreground || organizer) hidden = false
        // Only finished records are pruned, oldest first, and pruning stops when none are done, so
        // unfinished batches can push the map past 40.
        while (records.size > 40) {
            val oldest = records.entries.firstOrNull { it.value.done } ?: break
            records.remove(oldest.key); cancelActions.remove(oldest.key)
        }
        publish()
        return id
    }

    @Synchronized
    private fun update(id: Long, change: (State) -> State) {
        // Unknown or finished ids are ignored, so late reports cannot alter a final state.
        val current = records[id] ?: return
        if (current.done) return
        val updated = change(current)
        // The data class equality check skips a publish when the change produced an identical
        // state.
        if (updated == current) return
        records[id] = updated
        publish()
    }

    @Synchronized
    private fun publish() {
        // Prefers the oldest batch that is running and past Queued, then the oldest unfinished
        // one, then the last record, which may already be done.
        val shown = records.values.firstOrNull { !it.done && it.phase != "Queued" }
            ?: records.values.firstOrNull { !it.done } ?: records.values.lastOrNull()
        val snapshot = shown?.let {
            // Running batches get live elapsed time; finished ones keep their stored value because
            // finish resets started to 0.
            it.copy(elapsed = if (it.started > 0L) SystemClock.elapsedRealtime() - it.started else it.elapsed)
        }
        // LiveData.setValue must run on the main thread, so calls from other threads post the same
        // snapshot instead.
        if (Looper.myLooper() == Looper.getMainLooper()) state.value = snapshot
        else handler.post { state.value = snapshot }
    }

    /** Starts elapsed-time measurement. */
    fun start(id: Long) = update(id) {
        // The started notice fires only on the first start of a foreground, non-organizer batch,
        // because started is still 0 only then.
        if (it.started == 0L && it.foreground && !it.organizer) {
            DuplicateScanCompletion.success(
                "${it.totalFiles} files",
                it.noticePlugin().startedTitle()
            )
        }
        it.copy(
            started = if (it.started > 0L) it.started else SystemClock.elapsedRealtime(),
            phase = it.operation.activeLabel, indexStatus = ""
        )
    }
    fun file(id: Long, item: MediaItemObj, folder: String) = update(id) {
        val source = File(item.folderPath.orEmpty(), item.nameRaw ?: item.name).path
        val target = File(folder, item.nameRaw ?: item.name).path
        it.copy(
            from = source, to = target, currentBytes = 0L, phase = it.operation.activeLabel,
            currentFileSize = item.size.coerceAtLeast(0L)
        )
    }

    /** Raises the totals to newly discovered counts; they never shrink. */
    fun discoveredTotals(id: Long, files: Int, bytes: Long) = update(id) {
        // With totalFiles 10, files discovered 8 and files already processed 12, the new
        // totalFiles becomes 12.
        it.copy(totalFiles = max(it.totalFiles, max(files, it.files)),
            totalBytes = max(it.totalBytes, max(bytes, it.bytes)))
    }

    fun target(id: Long, path: String) = update(id) { it.copy(to = path) }

    /**
     * This bypasses update: every value is stored, but a publish happens at most once per 150 ms,
     * and skipped values appear on the next publish.
     */
    @Synchronized
    fun bytes(id: Long, value: Long) {
        val current = records[id] ?: return
        if (current.done) return
        records[id] = current.copy(currentBytes = value.coerceAtLeast(0L))
        val now = SystemClock.elapsedRealtime()
        if (now - lastPublish >= 150L) { lastPublish = now; publish() }
    }

    fun verifying(id: Long) = update(id) {
        it.copy(
            phase = if (it.operation == Operation.DELETE) "Checking copies" else "Verifying copied file"
        )
    }
    fun indexing(id: Long) = update(id) {
        it.copy(phase = "Reindexing media", indexStatus = "Transfer complete · Reindexing media…")
    }

    fun indexed(id: Long, complete: Boolean) = update(id) {
        it.copy(indexStatus = if (complete) "Media reindexing complete"
        else "Media reindexing requested · Some updates are still pending")
    }

    /** Marks the batch as waiting for Sync to finish. */
    fun waitingForSync(id: Long) = update(id) { it.copy(phase = "Waiting for Sync to finish") }
    /** Marks the batch as waiting for the duplicate scan to finish. */
    fun waitingForScan(id: Long) = update(id) { it.copy(phase = "Waiting for duplicate scan to finish") }
    /**
     * A failed file still counts in files, but adds nothing to successful or bytes.
     */
    fun fileDone(id: Long, item: MediaItemObj, success: Boolean) = update(id) {
        it.copy(
            files = it.files + 1, successful = it.successful + if (success) 1 else 0,
            bytes = it.bytes + if (success) item.size.coerceAtLeast(0) else 0L,
            currentBytes = 0L
        )
    }

    @Synchronized
    fun activeQueuedTransfers(): List<State> = records.values.filterNot { it.done }
    @Synchronized
    fun activeForeground(): List<State> =
        records.values.filter { !it.done && it.foreground && !it.organizer }
    @Synchronized
    fun snapshot(id: Long): State? = records[id]

    @Synchronized
    fun shouldStop(id: Long): Boolean = records[id]?.cancelRequested == true

    /**
     * Clearing cancelRequested means a later finish reports Failed work as not canceled. This does
     * not set done.
     */
    fun fail(id: Long) = update(id) { it.copy(phase = "Failed", cancelRequested = false) }

    /**
     * The lock is released before posting, so the callback and the conflict answer run on the main
     * thread outside it. A repeated cancel returns early.
     */
    fun cancel(id: Long) {
        val cancelAction: (() -> Unit)?
        synchronized(this) {
            val current = records[id] ?: return
            if (current.done || current.cancelRequested) return
            update(id) { it.copy(cancelRequested = true, phase = "Stopping after current file…") }
            cancelAction = cancelActions[id]
        }
        handler.post {
            cancelAction?.invoke()
            // Only cancel a pending conflict prompt when it belongs to this batch.
            TransferConflicts.pending.value
                ?.takeIf { it.transfer == id }
                ?.let { TransferConflicts.answer(it, TransferConflicts.Decision(TransferConflicts.Action.CANCEL)) }
        }
    }

    /**
     * Skipped files count as handled when finish decides whether files need attention.
     */
    fun skipped(id: Long, item: MediaItemObj) = update(id) {
        it.copy(files = it.files + 1, skipped = it.skipped + 1, currentBytes = 0L)
    }

    @Synchronized
    fun finish(id: Long) {
        // The callback is dropped before the state update, even for an unknown id.
        cancelActions.remove(id)
        update(id) {
            val elapsed = if (it.started > 0L) SystemClock.elapsedRealtime() - it.started else it.elapsed
            val finished = it.copy(
                currentBytes = 0L, elapsed = elapsed, started = 0L, done = true,
                canceled = it.cancelRequested,
                phase = when {
                    it.cancelRequested -> "Canceled"
                    // Cancellation is checked first. Otherwise, 10 files with 7 successful and 2
                    // skipped give 9, which is less than 10, so the batch needs attention.
                    it.successful + it.skipped < it.totalFiles -> "Finished — some files need attention"
                    else -> "Completed"
                }
            )
            finished
        }
    }
    /** Hides the progress display while leaving the transfers themselves untouched. */
    fun hide() { hidden = true; synchronized(this) { publish() } }
    /** Shows the progress display again. */
    fun reveal() { hidden = false; synchronized(this) { publish() } }
    /**
     * Republishing refreshes the live elapsed time of the shown batch even when no report arrives.
     */
    @Synchronized
    fun tick() = publish()
}
