/*
 * Runs one planned sync file action, either as the side that executes it (execute,
 * executeOverWire) or as the peer answering its commands (receive). A download resumes from the
 * offset already stored locally, pulls bounded chunks, appends each one and then publishes the
 * file. An upload asks the peer for its resume offset, pushes chunks and then commits. execute
 * uses typed Request and Reply objects, while executeOverWire turns each Request into a map of
 * receipt fields and batch counters and leaves reading the replies to caller-supplied functions.
 */
package app.iso.gk.sync

import app.obvoto.shared.screens.SyncFolderProgressSample

internal object SyncFileActions {
    /**
     * Batch-wide progress snapshot; executeOverWire copies its fields into every request it sends.
     */
    data class Counters(
        val batch: String,
        val total: Int,
        val totalBytes: Long,
        val completed: Int,
        val completedBytes: Long
    ) {
        /**
         * Adds the current file's in-flight bytes, clamped to what is left of the total. For
         * example, totalBytes 1000, completedBytes 900 and fileBytes 300 add only 100, giving
         * 1000, and a negative fileBytes adds 0. completedBytes must not exceed totalBytes, or
         * coerceIn gets an empty range and throws.
         */
        fun sample(fileBytes: Long = 0) =
            SyncFolderProgressSample(
                completed,
                total,
                completedBytes + fileBytes.coerceIn(0, totalBytes - completedBytes),
                totalBytes
            )
    }

    /**
     * Null fields are left out of the wire payload, so only the fields an operation needs are set.
     */
    data class Request(
        val operation: String,
        val offset: Long? = null,
        val bytes: ByteArray? = null,
        val chunkBytes: Int? = null
    )

    /**
     * execute casts replies to these shapes, so a reply of the wrong type throws
     * ClassCastException.
     */
    sealed interface Reply {
        object Acknowledged : Reply
        data class Offset(val offset: Long) : Reply
        data class Chunk(val bytes: ByteArray) : Reply
    }

    /**
     * Peer-side dispatcher keyed by operation name; number reads a numeric request field by name,
     * and every branch answers with a map, empty meaning acknowledged.
     */
    fun receive(
        operation: String,
        receipt: SyncFileReceipt,
        storage: SyncActionStorage,
        batch: SyncReceivingBatch,
        number: (String) -> Long,
        requestedChunk: () -> Long,
        maxChunk: Int,
        decodeChunk: () -> ByteArray,
        encodeChunk: (ByteArray) -> String,
        expected: () -> String,
        beforeRecycle: () -> Unit,
        cleanDirectory: (String) -> Unit,
        onRead: (String, Long) -> Unit = { _, _ -> },
        onWrite: (String, Long) -> Unit = { _, _ -> },
        onResume: (Long) -> Unit = {}
    ): Map<String, Any?> = when (operation) {
        "offset" -> storage.offset(receipt.target, receipt.hash, receipt.size)
            .also { resume -> if (resume > 0) onResume(resume) }
            .let { resume -> mapOf("offset" to resume) }
        "write" -> number("offset").let { offset ->
            decodeChunk().also { bytes ->
                storage.append(receipt.target, receipt.hash, offset, bytes, receipt.size)
                // Reports the end of the stored data: offset 4096 plus 1024 bytes reports 5120.
                onWrite(receipt.target, offset + bytes.size)
            }
            emptyMap()
        }
        "read" -> number("offset").let { offset ->
            val chunkBytes = requestedChunk().coerceIn(1, maxChunk.toLong()).toInt()
            // requestedChunk is clamped to 1..maxChunk, so a request of 0 reads one byte and an
            // oversized request is cut to maxChunk.
            storage.read(receipt.source, offset, chunkBytes).also { bytes ->
                onRead(receipt.source, offset + bytes.size)
            }.let { bytes -> mapOf("bytes" to encodeChunk(bytes)) }
        }
        "commit" -> storage.publish(receipt.action().copy(expected = expected())).let { emptyMap() }
        "fileVerified" -> emptyMap()
        "recycle" -> {
            // The hook runs before anything is removed.
            beforeRecycle()
            val target = receipt.target
            // The cleanup parent is looked up before recycling, while the target still exists.
            val cleanupParent = batch.unbatchedRecycleParent(target)
            storage.recycleAction(receipt.action().copy(target = target))
            // cleanDirectory is called only when the batch returned a parent.
            cleanupParent?.let(cleanDirectory)
            emptyMap()
        }
        "copy" -> storage.copyConflict(receipt.action()).let { emptyMap() }
        else -> error("Unsupported Sync file command")
    }

    /**
     * Local-side driver; remote must answer each Request with the matching Reply, and every
     * command except read and offset must answer Acknowledged.
     */
    fun execute(
        action: SyncPlan.Action,
        storage: SyncActionStorage,
        chunkLimit: Int,
        guard: () -> Unit,
        remote: (Request) -> Reply,
        beforeUpload: () -> Unit = {},
        beforeLocalRecycle: () -> Unit = {},
        progress: (Long) -> Unit = {}
    ) = action.run {
        // The per-file chunk limit is computed for every kind but checked only by transfers.
        val limit = SyncFileChunks.fileLimit(action.size, chunkLimit)
        when (kind) {
            SyncPlan.Kind.DOWNLOAD -> {
                // Resumes after the bytes already stored for this target and hash.
                val resumeOffset = storage.offset(target, hash, size)
                // Rejects a negative size or a stored offset beyond the file.
                require(size >= 0 && resumeOffset in 0..size) {
                    "Invalid Sync resume offset"
                }
                // A single chunk may carry at most 512 KiB.
                require(limit in 1..524_288) {
                    "Invalid Sync chunk limit"
                }
                var offset = resumeOffset
                // guard runs before every chunk so it can stop the transfer by throwing.
                while (offset < size) {
                    guard()
                    val bytes = (remote(Request("read", offset = offset, chunkBytes = limit)) as Reply.Chunk).bytes
                    // An empty chunk would never advance the offset, so the loop fails instead of
                    // spinning.
                    check(bytes.isNotEmpty()) { "Source changed or stopped sending before the file was complete" }
                    // Keeps any single chunk from pushing the file past its planned size.
                    require(bytes.size <= limit && bytes.size <= size - offset) { "Sync chunk exceeds the agreed file size or chunk limit" }
                    storage.append(target, hash, offset, bytes, size)
                    offset += bytes.size
                    progress(offset)
                }
                // Publishing is attempted only once all size bytes are stored.
                try {
                    storage.publish(action)
                } catch (changed: SyncDestinationChanged) {
                    // If this call had bytes left to read (size above the resume offset), the peer
                    // is told to defer its read before the error is rethrown.
                    if (size > resumeOffset) check(remote(Request("deferRead")) == Reply.Acknowledged) { "Check failed." }
                    throw changed
                }
                // Verification is sent only after publish succeeds.
                check(remote(Request("fileVerified")) == Reply.Acknowledged) { "Check failed." }
            }
            SyncPlan.Kind.UPLOAD -> {
                beforeUpload()
                // For uploads the peer, not local storage, decides where to resume.
                var offset = (remote(Request("offset")) as Reply.Offset).offset
                require(size >= 0 && offset in 0..size) {
                    "Invalid Sync resume offset"
                }
                require(limit in 1..524_288) {
                    "Invalid Sync chunk limit"
                }
                while (offset < size) {
                    guard()
                    val bytes = storage.read(source, offset, limit)
                    check(bytes.isNotEmpty()) { "Source changed or stopped sending before the file was complete" }
                    require(bytes.size <= limit && bytes.size <= size - offset) { "Sync chunk exceeds the agreed file size or chunk limit" }
                    // Each write must be acknowledged before the offset advances.
                    check(remote(Request("write", offset = offset, bytes = bytes)) == Reply.Acknowledged) { "Check failed." }
                    offset += bytes.size
                    progress(offset)
                }
                // Commit follows the last chunk; an empty file commits without any writes.
                check(remote(Request("commit")) == Reply.Acknowledged) { "Check failed." }
            }
            SyncPlan.Kind.COPY_REMOTE -> check(remote(Request("copy")) == Reply.Acknowledged) { "Check failed." }
            // A local copy runs entirely in storage with no remote call.
            SyncPlan.Kind.COPY_LOCAL -> storage.copyConflict(action)
            SyncPlan.Kind.RECYCLE_REMOTE -> check(remote(Request("recycle")) == Reply.Acknowledged) { "Check failed." }
            SyncPlan.Kind.RECYCLE_LOCAL -> {
                beforeLocalRecycle()
                storage.recycleAction(action)
            }
        }
        // Removals report "Recycled"; every other kind reports "Verified".
        if (SyncBatches.isRemoval(action)) "Recycled" else "Verified"
    }

    /**
     * Wire variant: every request is a payload map, and replies are not checked for
     * acknowledgement; only offset and read replies are parsed, through replyOffset and
     * replyBytes.
     */
    fun <Response> executeOverWire(
        action: SyncPlan.Action,
        receipt: SyncFileReceipt,
        counters: Counters,
        storage: SyncActionStorage,
        chunkLimit: Int,
        guard: () -> Unit,
        exchange: (Map<String, Any?>) -> Response,
        replyOffset: (Response) -> Long,
        replyBytes: (Response) -> ByteArray,
        encodeBytes: (ByteArray) -> String,
        resumed: (Long) -> Unit = {},
        beforeUpload: () -> Unit = {},
        beforeLocalRecycle: () -> Unit = {},
        progress: (Long) -> Unit = {}
    ) = action.run {
        // Same limit and validation rules as execute.
        val limit = SyncFileChunks.fileLimit(action.size, chunkLimit)
        when (kind) {
            SyncPlan.Kind.DOWNLOAD -> {
                val resumeOffset = storage.offset(target, hash, size)
                require(size >= 0 && resumeOffset in 0..size) {
                    "Invalid Sync resume offset"
                }
                require(limit in 1..524_288) {
                    "Invalid Sync chunk limit"
                }
                var offset = resumeOffset
                while (offset < size) {
                    guard()
                    // The action's expected value goes into each payload next to the receipt
                    // fields and counters.
                    val bytes = replyBytes(exchange(Request("read", offset = offset, chunkBytes = limit).payload(receipt, expected, counters, encodeBytes)))
                    check(bytes.isNotEmpty()) { "Source changed or stopped sending before the file was complete" }
                    require(bytes.size <= limit && bytes.size <= size - offset) { "Sync chunk exceeds the agreed file size or chunk limit" }
                    storage.append(target, hash, offset, bytes, size)
                    offset += bytes.size
                    progress(offset)
                }
                // Same publish order as execute; deferRead is sent only when bytes were left to
                // read.
                try {
                    storage.publish(action)
                } catch (changed: SyncDestinationChanged) {
                    if (size > resumeOffset) exchange(Request("deferRead").payload(receipt, expected, counters, encodeBytes))
                    throw changed
                }
                // The verification reply is discarded.
                exchange(Request("fileVerified").payload(receipt, expected, counters, encodeBytes))
            }
            SyncPlan.Kind.UPLOAD -> {
                beforeUpload()
                // resumed fires only for offsets in 1..size; an out-of-range offset then fails the
                // require below.
                var offset = exchange(Request("offset").payload(receipt, expected, counters, encodeBytes)).let { replyOffset(it).also { resume -> if (resume > 0 && resume <= size) resumed(resume) } }
                require(size >= 0 && offset in 0..size) {
                    "Invalid Sync resume offset"
                }
                require(limit in 1..524_288) {
                    "Invalid Sync chunk limit"
                }
                while (offset < size) {
                    guard()
                    // Chunks are read from local storage at the peer's resume offset.
                    val bytes = storage.read(source, offset, limit)
                    check(bytes.isNotEmpty()) { "Source changed or stopped sending before the file was complete" }
                    require(bytes.size <= limit && bytes.size <= size - offset) { "Sync chunk exceeds the agreed file size or chunk limit" }
                    // The write reply is discarded; only an exception from exchange stops the
                    // loop.
                    exchange(Request("write", offset = offset, bytes = bytes).payload(receipt, expected, counters, encodeBytes))
                    offset += bytes.size
                    progress(offset)
                }
                // Commit is sent after the whole file has been written.
                exchange(Request("commit").payload(receipt, expected, counters, encodeBytes))
            }
            // The copy reply is not inspected.
            SyncPlan.Kind.COPY_REMOTE -> exchange(Request("copy").payload(receipt, expected, counters, encodeBytes))
            SyncPlan.Kind.COPY_LOCAL -> storage.copyConflict(action)
            // The recycle reply is not inspected.
            SyncPlan.Kind.RECYCLE_REMOTE -> exchange(Request("recycle").payload(receipt, expected, counters, encodeBytes))
            SyncPlan.Kind.RECYCLE_LOCAL -> {
                beforeLocalRecycle()
                // beforeLocalRecycle has already run before storage recycles the file.
                storage.recycleAction(action)
            }
        }
        // The result string is chosen by SyncBatches.isRemoval, as in execute.
        if (SyncBatches.isRemoval(action)) "Recycled" else "Verified"
    }

    // Receipt fields plus whichever of offset, chunk size and encoded bytes the request carries.
    private fun Request.payload(
        receipt: SyncFileReceipt,
        expected: String?,
        counters: Counters,
        encodeBytes: (ByteArray) -> String
    ): Map<String, Any?> = receipt.requestFields(
        operation,
        expected,
        counters.batch,
        counters.total,
        counters.totalBytes,
        counters.completed,
        counters.completedBytes
    ).toMutableMap<String, Any?>().apply {
        // Null fields are skipped, so a commit or an offset request carries only receipt fields
        // and counters.
        offset?.let { put("offset", it) }
        chunkBytes?.let { put("chunkBytes", it) }
        // Chunk bytes are text-encoded by the caller's encoder before they are put in the map.
        bytes?.let { put("bytes", encodeBytes(it)) }
    }
}
