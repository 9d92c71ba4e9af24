/*
 * Tracks transfer progress for one peer's sync run. It holds counters decoded from a number
 * lookup, the one file currently in flight, and the receipts already acknowledged in this batch.
 * update and preparation take in reported counters, while acknowledge and verifiedFile advance the
 * completed count and bytes locally. observe sets the active file, and acknowledge, deferActive
 * and deferRejectedPublication clear it. requireSettled, finishBatch and finishRun all fail while
 * a file is still active, so each file must be settled before a batch or run ends.
 */
package app.iso.gk.sync

import app.obvoto.shared.screens.SyncFolderProgressSample

internal class SyncPeerProgress {
    private var counters: SyncFolderProgressSample? = null
    var folderBatch: SyncFolderBatchProgress? = null
        private set
    private var legacyCompleted = 0
    var verifiedChanges = 0
        private set
    private var activeFile: SyncFileReceipt? = null
    private val acknowledgements = mutableMapOf<String, SyncFileReceipt>()

    fun update(number: (String) -> Long?) {
        // Each counter keeps the larger of its old and new value, so an older report cannot move
        // progress backwards. For example, a stored completed of 5 and a sample with 3 stays 5.
        // The preparing and exact flags come from the new sample.
        val sample = decode(number) ?: return
        val current = counters
        if (current == null) {
            counters = sample
            return
        }
        val bytes = maxOf(current.bytes, sample.bytes)
        // A totalBytes of 0 means unknown and stays 0. Otherwise it is raised to at least the
        // merged bytes.
        val total = maxOf(current.totalBytes, sample.totalBytes)
        counters = sample.copy(
            completed = maxOf(current.completed, sample.completed),
            total = maxOf(current.total, sample.total),
            bytes = bytes,
            totalBytes = if (total == 0L) 0 else maxOf(total, bytes),
        )
    }

    fun preparation(number: (String) -> Long?): SyncFolderProgressSample? {
        // folderBatch is replaced only when the lookup yields a batch. The returned sample is not
        // stored in counters.
        SyncFolderBatchProgress.read(number)?.let { folderBatch = it }
        return decode(number)?.copy(preparing = true) ?: sample(preparing = true)
    }

    fun alreadyAcknowledged(operation: String, receipt: SyncFileReceipt): Boolean {
        // Only operations that completionStatus maps to a status count. A receipt id seen earlier
        // in this batch with different contents fails the check instead of returning true.
        if (SyncFileReceipt.completionStatus(operation) == null) return false
        val previous = acknowledgements[receipt.id] ?: return false
        check(previous == receipt) { "File endpoints changed during transfer" }
        return true
    }

    fun observe(operation: String, receipt: SyncFileReceipt): Boolean {
        if (alreadyAcknowledged(operation, receipt)) return false
        val active = activeFile
        // Only one file may be in flight at a time. Observing the same receipt again is allowed
        // and keeps it active.
        check(active == null || active == receipt) { "Verify the previous Sync file first" }
        activeFile = receipt
        return true
    }

    fun deferRejectedPublication() {
        val active = checkNotNull(activeFile)
        // This needs an active upload or remote copy. Clearing it lets the next file be observed
        // without acknowledging this one.
        check(active.kind == SyncPlan.Kind.UPLOAD || active.kind == SyncPlan.Kind.COPY_REMOTE)
        activeFile = null
    }

    fun deferActive(id: String) {
        // Only an active download with the same id may be deferred. Any other state fails the
        // check.
        check(activeFile?.id == id && activeFile?.kind == SyncPlan.Kind.DOWNLOAD) {
            "Deferred receipt must match active file"
        }
        activeFile = null
    }

    fun requireSettled() {
        check(activeFile == null) { "Complete the active Sync file before finishing" }
    }

    fun finishRun(
        batch: SyncReceivingBatch,
        number: (String) -> Long?,
        folderNames: Sequence<*>,
        mergeCategories: () -> Unit,
        categoriesBlocked: () -> Boolean,
        flush: () -> Unit = {},
    ): SyncPeerRunReport {
        batch.requireCompleted()
        requireSettled()
        mergeCategories()
        flush()
        // Order matters here: the batch must be complete and no file active before categories
        // merge and flush run. The report is read only after flush.
        return SyncPeerRunReport.read(number, verifiedChanges, categoriesBlocked(), folderNames)
    }

    private fun decode(number: (String) -> Long?): SyncFolderProgressSample? {
        // A missing total means no counters were reported, so the caller gets null.
        val pairs = number("total") ?: return null
        // Clamped so that completed never exceeds total and bytes never exceed a known totalBytes. For
        // example, completed 12 with total 10 becomes 10.
        val total = pairs.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        // A missing totalBytes becomes 0, which the rest of the class treats as unknown.
        val totalBytes = (number("totalBytes") ?: 0L).coerceAtLeast(0L)
        val completed = (number("completed") ?: 0L)
            .coerceIn(0L, total.toLong())
            .toInt()
        return SyncFolderProgressSample(
            completed = completed,
            total = total,
            bytes = (number("completedBytes") ?: 0L).let {
                if (totalBytes == 0L) it.coerceAtLeast(0L) else it.coerceIn(0L, totalBytes)
            },
            totalBytes = totalBytes,
            exact = true,
        )
    }

    fun acknowledge(operation: String, receipt: SyncFileReceipt): Acknowledgement? {
        val status = SyncFileReceipt.completionStatus(operation) ?: return null
        if (alreadyAcknowledged(operation, receipt)) return null
        // Acknowledging the active file settles it. Acknowledging a different file leaves the
        // active one in place.
        if (activeFile == receipt) activeFile = null
        acknowledgements[receipt.id] = receipt
        verifiedChanges++
        val size = if (operation == "recycle") 0L else receipt.size
        val current = counters ?: SyncFolderProgressSample(
            completed = 0,
            total = 0,
            bytes = 0L,
            totalBytes = 0L,
            exact = true,
        )
        // completed goes up by one from the counters, capped at Int.MAX_VALUE, but never falls
        // below verifiedChanges. For example, counters at 3 with verifiedChanges 6 gives 6.
        val completed = maxOf(verifiedChanges, (current.completed.toLong() + 1L)
            .coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
        // The added size is clamped so that a negative size adds nothing and bytes stop at
        // Long.MAX_VALUE instead of overflowing.
        val bytes = current.bytes + size.coerceIn(0L, Long.MAX_VALUE - current.bytes)
        val sample = current.copy(
            completed = completed,
            total = if (current.total == 0) 0 else maxOf(current.total, completed),
            bytes = bytes,
            totalBytes = if (current.totalBytes == 0L) 0L else maxOf(current.totalBytes, bytes),
        )
        counters = sample
        return Acknowledgement(status, sample)
    }

    fun finishBatch() {
        requireSettled()
        // Acknowledged receipts are remembered only within a batch, so the same id can be
        // acknowledged again in the next one.
        acknowledgements.clear()
    }

    fun sample(fileBytes: Long = 0L, preparing: Boolean = false): SyncFolderProgressSample? {
        val current = counters
        if (current == null) {
            // Without counters only the legacy completed count is known.
            if (legacyCompleted <= 0) return null
            return SyncFolderProgressSample(
                legacyCompleted,
                0,
                fileBytes.coerceAtLeast(0L),
                0L,
                preparing,
                true,
            )
        }
        // With an unknown totalBytes the remaining room is effectively unbounded. Otherwise
        // fileBytes is clamped to it, so bytes 900 of 1000 plus fileBytes 250 gives 1000. The
        // result is not stored.
        val remaining = (if (current.totalBytes > 0) current.totalBytes else Long.MAX_VALUE) -
            current.bytes
        return current.copy(
            bytes = current.bytes + fileBytes.coerceIn(0L, remaining),
            preparing = preparing,
        )
    }

    fun verifiedFile(size: Long, legacyCount: Int): SyncFolderProgressSample {
        // The legacy count is kept so that sample can still report progress while no counters
        // exist.
        legacyCompleted = legacyCount
        val base = sample(size) ?: SyncFolderProgressSample(
            completed = 0,
            total = 0,
            bytes = size.coerceAtLeast(0L),
            totalBytes = 0L,
            exact = true,
        )
        val completed = base.copy(
            completed = if (base.total > 0) {
                (base.completed + 1L).coerceAtMost(base.total.toLong()).toInt()
            } else {
                // Without a known total, the caller's legacy count is used as the completed count.
                legacyCount
            },
        )
        // Only existing counters are updated, and this also commits the file's size into bytes.
        // Progress that is only legacy never becomes counters here.
        if (counters != null) counters = completed
        return completed
    }

    data class Acknowledgement(
        val status: String,
        val sample: SyncFolderProgressSample,
    )
}
