/*
 * Records one planned sync action under a trace id and checks file requests made against it.
 * `from` and `action` convert to and from `SyncPlan.Action`. `fields` and `requestFields` flatten
 * the receipt into a map, and `readOperation` rebuilds it from such values through lookup
 * callbacks. `readOperation` then runs `requireOperation`, so a rebuilt receipt is returned only
 * after its kind, operation and path agree. `endpoints` and `absolute` join relative paths onto
 * device roots that `requireRoot` has vetted.
 */
package app.iso.gk.sync

internal data class SyncFileReceipt(
    val id: String,
    val kind: SyncPlan.Kind,
    val source: String,
    val target: String,
    val hash: String,
    val size: Long,
) {
    /**
     * Absolute paths for both sides, plus whether each side lives on the origin device rather than
     * the remote one.
     */
    data class Endpoints(
        val sourcePath: String,
        val targetPath: String,
        val sourceAtOrigin: Boolean,
        val targetAtOrigin: Boolean,
    )

    fun action(): SyncPlan.Action = SyncPlan.Action(kind, source, target, hash, size)

    /**
     * Uses the same keys that `readOperation` reads back, with kind stored by enum name so
     * `valueOf` restores it.
     */
    fun fields(): Map<String, Any> =
        mapOf("traceId" to id, "kind" to kind.name, "source" to source, "target" to target, "hash" to hash, "size" to size)

    /**
     * "path" is chosen the way `requireOperation` checks it, so a request built here passes that
     * check; a null expected becomes an empty string, keeping every map value non-null.
     */
    fun requestFields(
        operation: String,
        expected: String?,
        batch: String,
        total: Int,
        totalBytes: Long,
        completed: Int,
        completedBytes: Long,
    ): Map<String, Any> = fields() + mapOf(
        "" to operation,
        "path" to if (operation == "read") source else target,
        "expected" to (expected ?: ""),
        "batch" to batch,
        "total" to total,
        "totalBytes" to totalBytes,
        "completed" to completed,
        "completedBytes" to completedBytes,
    )

    // Resolves source and target against the root of the device each one lives on.
    fun endpoints(originRoot: String, remoteRoot: String): Endpoints {
        /**
         * For example, UPLOAD puts the source at origin and the target remote, DOWNLOAD the
         * reverse, the two local kinds both at origin, and the remote kinds both remote.
         */
        val sourceAtOrigin = kind == SyncPlan.Kind.UPLOAD || kind == SyncPlan.Kind.COPY_LOCAL ||
            kind == SyncPlan.Kind.RECYCLE_LOCAL
        val targetAtOrigin = kind == SyncPlan.Kind.DOWNLOAD || kind == SyncPlan.Kind.COPY_LOCAL ||
            kind == SyncPlan.Kind.RECYCLE_LOCAL
        return Endpoints(
            absolute(if (sourceAtOrigin) originRoot else remoteRoot, source),
            absolute(if (targetAtOrigin) originRoot else remoteRoot, target),
            sourceAtOrigin,
            targetAtOrigin,
        )
    }

    /**
     * Throws IllegalArgumentException; the receipt's own fields are validated before the operation
     * and path.
     */
    fun requireOperation(operation: String, path: String) {
        require(!id.isEmpty() && id.length <= 100 && size >= 0 && hash.matches(sha256) &&
                SyncPlan.validPath(source) && SyncPlan.validPath(target)) { "Invalid Sync file receipt" }
        // Local kinds, and any kind not listed, allow no operation at all.
        val allowed = when (kind) {
            SyncPlan.Kind.UPLOAD -> operation in setOf("offset", "write", "commit")
            SyncPlan.Kind.DOWNLOAD -> operation == "read" || operation == "fileVerified"
            SyncPlan.Kind.COPY_REMOTE -> operation == "copy"
            SyncPlan.Kind.RECYCLE_REMOTE -> operation == "recycle"
            else -> false
        }
        require(allowed) { "File operation does not match its recorded endpoints" }
        // Only "read" is matched against the source; for example a DOWNLOAD "fileVerified" must
        // name the target.
        require(path == if (operation == "read") source else target) {
            "File request does not match its recorded path"
        }
    }

    /**
     * Throws IllegalStateException. Because of short-circuiting, `permits` is called only for an
     * approval operation where the source or target is risky.
     */
    internal fun requireReceiverApproval(operation: String, permits: (String, String, Long) -> Boolean) {
        check(operation !in approvalOperations || (!SyncRiskPolicy.risky(source) &&
                !SyncRiskPolicy.risky(target)) || permits(target, hash, size)) {
            "Receiver approval required for scripts or installable apps"
        }
    }

    companion object {
        private val sha256 = Regex("")
        private val approvalOperations = setOf("offset", "write", "commit", "copy")
        /**
         * Seven operation names in all.
         */
        private val fileOperations = approvalOperations +
            setOf("read", "recycle", "fileVerified")

        internal fun isFileOperation(operation: String): Boolean = operation in fileOperations

        /**
         * An unknown kind name makes `valueOf` throw IllegalArgumentException before any
         * validation runs.
         */
        fun readOperation(
            operation: String,
            text: (String) -> String,
            number: (String) -> Long,
        ): SyncFileReceipt = SyncFileReceipt(
            text("traceId"), SyncPlan.Kind.valueOf(text("kind")), text("source"), text("target"),
            text("hash"), number("size"),
        ).also { it.requireOperation(operation, text("path")) }

        /**
         * Null for "offset", "write", "read" and unknown names, which do not finish a file.
         */
        internal fun completionStatus(operation: String): String? = when (operation) {
            "commit" -> "Verified"
            "copy" -> "Verified"
            "fileVerified" -> "Verified"
            "recycle" -> "Recycled"
            else -> null
        }

        fun from(id: String, action: SyncPlan.Action): SyncFileReceipt =
            SyncFileReceipt(id, action.kind, action.source, action.target, action.hash, action.size)

        fun requireRoot(root: String) {
            // The root must be absolute, at most 4096 characters, and contain no NUL character.
            require(root.startsWith('/') && root.length <= 4096 &&
                    root.split(*charArrayOf()).none { it == "." || it == ".." } && !root.contains('\u0000')) {
                "The paired device must report an exact folder path before transferring files"
            }
        }

        fun absolute(root: String, relative: String): String {
            // Both the root and the relative path are validated on every join.
            requireRoot(root)
            require(SyncPlan.validPath(relative)) { "Invalid transfer file path" }
            return root.trimEnd(*charArrayOf()) + "/" + relative
        }
    }
}
