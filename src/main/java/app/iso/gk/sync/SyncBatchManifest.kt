/*
 * Builds one folder's file catalog across a paged request and reply exchange. On the sending side,
 * serveDirectory scans the folder, claims the receiving batch for it and sends entries in pages of
 * 400, ending with a done page. On the receiving side, receiveEntries sends the batchList request
 * and loops over replies: progress pages become validated Preparation snapshots, entry pages go
 * through add, and done returns the collected map. An unstableDirectory reply aborts the exchange
 * with SyncBatchFileChanged, and PreparationUpdates limits how often reportPreparation is called.
 */
package app.iso.gk.sync

/**
 * Receiver-side accumulation of one folder's paged manifest.
 */
class SyncBatchManifest(private val directory: String) {
    /** Wall-clock pacing for preparation reports. */
    class PreparationUpdates {
        /**
         * Starts at 0, so the first call is due whenever nowMillis is at least 500.
         */
        private var last = 0L

        /**
         * Reports are due at most every 500 ms, and always when the count reaches the total.
         */
        fun due(nowMillis: Long, count: Int, total: Int): Boolean {
            // Example: with last at 1000, a call at 1400 for 3 of 10 files is not due, but one at
            // 1500 is. A call at 1400 for 10 of 10 is due and moves last to 1400.
            if (count == total || nowMillis - last >= PROGRESS_STEP_MILLIS) {
                last = nowMillis
                return true
            }
            return false
        }

        private companion object {
            const val PROGRESS_STEP_MILLIS = 500L
        }
    }
    private val collected = mutableMapOf<String, SyncPlan.Entry>()

    fun add(entry: SyncPlan.Entry) {
        // The hash must be exactly 64 lowercase hex characters, so uppercase digests are rejected.
        require(SyncDirectoryBatches.direct(entry.path, directory) &&
            entry.size >= 0 && entry.hash.matches(SHA256)) { "Invalid entry in Sync folder batch" }
        // Each path may appear only once per folder batch, even across pages.
        require(entry.path !in collected) { "Duplicate path in Sync folder batch" }
        // The check runs before the insert, so at most 50,000 entries are kept.
        require(collected.size < MAX_ENTRIES) { "Too many files in one folder batch" }
        collected[entry.path] = entry
    }

    /**
     * Returns the backing map itself, read-only in type, and does not copy it.
     */
    val entries: Map<String, SyncPlan.Entry> get() = collected

    /**
     * One preparation progress snapshot: file counts and byte counts.
     */
    data class Preparation(
        val count: Int,
        val total: Int,
        val bytes: Long,
        val totalBytes: Long
    )

    companion object {
        /** Publishes one preparation update; the sender also forwards it to the peer. */
        internal fun reportPreparation(
            label: String,
            sample: Preparation,
            receiver: Boolean,
            file: String? = null,
            showBytes: Boolean = false,
            folderBatch: SyncFolderBatchProgress? = null,
            publish: (String, Preparation) -> Unit,
            exchange: (Map<String, Any>) -> Unit
        ) {
            // Example: label Docs on the sender with 3 of 10 files gives "Docs · Preparing sender
            // · 3 / 10 files".
            val detail = "$label · Preparing ${if (receiver) "receiver" else "sender"} · " +
                "${sample.count} / ${sample.total} files" +
                if (showBytes) " · ${sample.bytes} / ${sample.totalBytes} bytes" else ""
            publish(detail, sample)
            // Only the sender forwards the update. The later maps are added on top, so a key from
            // folderBatch or file replaces a base field with the same name.
            if (!receiver) exchange(mapOf(
                "op" to "prepare", "detail" to detail,
                "total" to sample.total, "completed" to sample.count,
                "totalBytes" to sample.totalBytes, "completedBytes" to sample.bytes
            ) + (folderBatch?.fields() ?: emptyMap()) +
                (file?.let { mapOf("file" to it) } ?: emptyMap()))
        }

        /** Sends entries in bounded pages. */
        internal fun sendEntries(
            entries: Collection<SyncPlan.Entry>,
            send: (Map<String, Any>) -> Unit
        ) {
            // Example: 401 entries go out as one page of 400 and one page of 1.
            entries.chunked(PAGE_SIZE).forEach {
                send(mapOf("entries" to it.map { e -> mapOf("path" to e.path, "size" to e.size, "hash" to e.hash) }))
            }
        }

        /**
         * Scans one folder batch and sends its entries in pages. A file that changes during the
         * scan is reported as an unstable directory instead.
         */
        internal fun serveDirectory(
            directory: String,
            batch: SyncReceivingBatch,
            scan: () -> Collection<SyncPlan.Entry>,
            send: (Map<String, Any>) -> Unit,
            blockedCategories: () -> Any
        ): Map<String, Any> {
            // Only SyncBatchFileChanged is turned into a reply. A failed check or require still
            // throws to the caller.
            val entries = try {
                check(batch.directory == null) { "Complete the previous Sync folder batch first" }
                require(SyncDirectoryBatches.valid(directory)) { "Invalid Sync folder batch" }
                // The batch is claimed only after the scan succeeds, so an unstable scan leaves it
                // free for a retry.
                scan().also { batch.directory = directory }
            } catch (changed: SyncBatchFileChanged) {
                return mapOf("unstableDirectory" to true)
            }
            entries.chunked(PAGE_SIZE).forEach {
                send(mapOf("entries" to it.map { e ->
                    mapOf("path" to e.path, "size" to e.size, "hash" to e.hash)
                }))
            }
            // blockedCategories is read only after every entry page has been sent.
            return mapOf("done" to true, "blockedCategories" to blockedCategories())
        }

        /**
         * Builds the folder-listing request.
         */
        internal fun request(directory: String, label: String): Map<String, Any> =
            mapOf("op" to "batchList", "directory" to directory, "label" to label)

        /**
         * Fields carried on a preparation progress page.
         */
        internal fun progressFields(count: Int, total: Int, bytes: Long, totalBytes: Long): Map<String, Any> =
            mapOf("preparing" to true, "count" to count, "total" to total, "bytes" to bytes, "totalBytes" to totalBytes)

        /** Accumulates one folder's paged catalog while forwarding every progress snapshot. */
        internal fun <Page> receiveEntries(
            directory: String,
            label: String,
            sendRequest: (Map<String, Any>) -> Unit,
            receive: () -> Page,
            flag: (Page, String) -> Boolean,
            number: (Page, String) -> Long,
            readEntries: (Page, (SyncPlan.Entry) -> Unit) -> Unit,
            onProgress: (Page, Preparation) -> Unit,
            onFinished: (Page) -> Unit
        ): Map<String, SyncPlan.Entry> {
            // Each call validates against a new, empty manifest, so duplicates are caught only
            // within one folder.
            val manifest = SyncBatchManifest(directory)
            sendRequest(request(directory, label))
            while (true) {
                val response = receive()
                // This check comes before done, so a reply carrying both flags is treated as
                // unstable.
                if (flag(response, "unstableDirectory")) throw SyncBatchFileChanged()
                if (flag(response, "done")) {
                    onFinished(response)
                    return manifest.entries
                }
                // A progress page adds no entries. Any page without these flags is read as
                // entries.
                if (flag(response, "preparing")) onProgress(
                    response,
                    preparation(
                        number(response, "count"), number(response, "total"),
                        number(response, "bytes"), number(response, "totalBytes")
                    )
                ) else readEntries(response, manifest::add)
            }
        }

        /** Validates one received progress snapshot. */
        fun preparation(count: Long, total: Long, bytes: Long, totalBytes: Long): Preparation {
            // Because total is at most 50,000 and count is at most total, both values fit in an
            // Int. Example: count 5 with total 3 is rejected.
            require(count >= 0L && total >= count && total <= MAX_ENTRIES &&
                bytes >= 0L && totalBytes >= 0L) { "Invalid Sync folder preparation progress" }
            return Preparation(count.toInt(), total.toInt(), bytes, totalBytes)
        }

        private const val PAGE_SIZE = 400
        private const val MAX_ENTRIES = 50_000
        private val SHA256 = Regex("[0-9a-f]{64}")
    }
}
