/*
 * Tracks at most one prepared folder batch, held in `directory`. `prepare` sets it, `complete`
 * clears it, and `requireCompleted` asserts it is clear before a run ends. While a batch is set,
 * file receipts, approvals and recycles must name paths that SyncDirectoryBatches.direct places
 * inside it. Without a batch, file scope is unrestricted, approval fails, and recycling falls back
 * to cleaning the file's parent folder.
 */
package app.iso.gk.sync

internal class SyncReceivingBatch {
    /**
     * Null means no batch is prepared; otherwise it holds the path given to `prepare`.
     */
    var directory: String? = null

    inline fun <T> prepare(path: String, manifest: () -> T): T {
        check(directory == null) { "Complete the previous Sync folder batch first" }
        require(SyncDirectoryBatches.valid(path)) { "Invalid Sync folder batch" }
        // Set only after `manifest` returns, so a throwing manifest leaves no batch behind and
        // `prepare` can be retried.
        return manifest().also { directory = path }
    }

    inline fun complete(
        reported: String?,
        closeApproval: () -> Unit,
        finishReceipt: () -> Unit,
        cleanup: (String) -> Int,
        flush: () -> Unit = {}
    ): Int {
        val prepared = directory
        // A null report is accepted. If "a/b" was prepared and "a/c" is reported, this fails
        // before any close step runs.
        check(reported == null || reported == prepared) {
            "Folder cleanup must match the prepared batch"
        }
        closeApproval()
        finishReceipt()
        // With no prepared batch, `cleanup` is skipped and 0 is returned. The batch is cleared
        // only after cleanup and flush succeed, so if either throws the batch stays prepared.
        return (prepared?.let(cleanup) ?: 0).also {
            flush()
            directory = null
        }
    }

    fun requireCompleted() {
        check(directory == null) {
            "Complete the prepared Sync folder batch before finishing the run"
        }
    }

    fun authorizeFile(
        operation: String,
        traceSupported: Boolean,
        sourceRoot: String,
        receiverRoot: () -> String,
        text: (String) -> String,
        number: (String) -> Long,
        includes: (String) -> Boolean,
        permits: (String, String, Long) -> Boolean
    ): SyncFileReceipt {
        check(traceSupported && sourceRoot.isNotBlank()) {
            "Update the sending app so every file has a recorded source and destination"
        }
        SyncFileReceipt.requireRoot(sourceRoot)
        return SyncFileReceipt.readOperation(operation, text, number)
            .apply {
                requireFileScope(this)
                // A "read" checks its source path; other operations check their target, and "copy"
                // checks both.
                check(includes(if (operation == "read") source else target)) {
                    "This file is excluded by the receiving folder settings"
                }
                if (operation == "copy") {
                    check(includes(source)) { "This source is excluded by the receiving folder settings" }
                }
                // Re-check the receiver's permissions for this operation.
                requireReceiverApproval(operation, permits)
                // The receiver root is checked last, after the permission check.
                SyncFileReceipt.requireRoot(receiverRoot())
            }
    }

    fun requireFileScope(receipt: SyncFileReceipt) {
        val activeBatch = directory ?: return
        require(
            SyncDirectoryBatches.direct(receipt.source, activeBatch) &&
                SyncDirectoryBatches.direct(receipt.target, activeBatch)
        ) { "File is outside the prepared Sync batch" }
    }

    fun approval(batch: SyncRiskBatch, includes: (String) -> Boolean): SyncRiskBatch {
        val activeBatch = checkNotNull(directory) {
            "Prepare the Sync folder batch before requesting approval"
        }
        // Every file must be directly inside the batch and included; an empty file list passes.
        require(batch.files.all {
            SyncDirectoryBatches.direct(it.path, activeBatch) && includes(it.path)
        }) { "File is outside the prepared Sync batch" }
        return batch
    }

    inline fun recycle(
        path: String,
        remove: () -> Unit,
        cleanup: (String) -> Unit
    ) {
        // Computed before `remove`, so a path that is invalid or outside the batch is rejected
        // before anything is deleted.
        val parent = unbatchedRecycleParent(path)
        remove()
        parent?.let(cleanup)
    }

    fun unbatchedRecycleParent(path: String): String? {
        val activeBatch = directory
        if (activeBatch != null) {
            require(SyncDirectoryBatches.direct(path, activeBatch)) {
                "File is outside the prepared Sync batch"
            }
            return null
        }
        require(SyncPlan.validPath(path)) { "Invalid Sync file path" }
        // For example, "docs/a.txt" yields "docs", while "a.txt" yields an empty string and so
        // null, which means no folder cleanup. Inside a batch null is returned, leaving folder
        // cleanup to `complete`.
        return path.substringBeforeLast('/', "").takeIf(String::isNotEmpty)
    }

}
