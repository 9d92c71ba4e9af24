/*
 * Summarizes one sync run with a peer as counts and flags, and turns them into user-facing status
 * and history text. The companion `read` builds a report from a keyed number lookup. It clamps or
 * drops values that are out of range or do not fit together. `needsAttention` then decides whether
 * each text shows a success line or lists blocked categories, skipped actions and deferred
 * folders.
 */
package app.iso.gk.sync

data class SyncPeerRunReport(
    val changes: Int,
    val skippedRisk: Long,
    val categoriesBlocked: Boolean,
    val transferred: Int? = null,
    val removed: Int = 0,
    val completedFolders: List<String> = emptyList(),
    val deferredDirectories: Int = 0
) {
    /**
     * True if any one of the three conditions holds; `status`, `historyStatus` and `historyDetail`
     * all branch on it.
     */
    val needsAttention: Boolean
        get() = categoriesBlocked || skippedRisk > 0 || deferredDirectories > 0

    val deferredDetail: String
        get() = if (deferredDirectories == 1) {
            "1 folder changed during preparation. Run Sync again to check it."
        } else {
            "$deferredDirectories folders changed during preparation. Run Sync again to check them."
        }

    val historyStatus: String
        get() = if (needsAttention) "Needs attention" else "Completed"

    val skippedDetail: String
        get() = "$skippedRisk actions skipped; originals kept"

    val status: String
        get() = if (!needsAttention) {
            "Sync complete \u00b7 $changes changes verified"
        } else {
            // For example, blocked categories plus 2 skipped gives "Sync needs attention · some
            // categories are off · 2 actions skipped; originals kept".
            buildList {
                add("Sync needs attention")
                if (categoriesBlocked) add("some categories are off")
                if (skippedRisk > 0) add(skippedDetail)
                if (deferredDirectories > 0) add(deferredDetail)
            }.joinToString(" \u00b7 ")
        }

    val verifiedDetail: String
        get() = if (changes == 0) {
            "Already up to date"
        } else {
            // The local copy lets the nullable property smart-cast after the null check.
            val transferred = transferred
            if (transferred == null) {
                "$changes changes verified"
            } else {
                val removed = if (removed > 0) " \u00b7 $removed removed" else ""
                "$transferred files transferred$removed"
            }
        }

    /**
     * `categoryDetail` is a lambda, so it runs only when categories are blocked; the lines are
     * joined with newlines, not dots.
     */
    fun historyDetail(verified: String, categoryDetail: () -> String): String {
        if (!needsAttention) return verified
        return buildList {
            if (categoriesBlocked) add(categoryDetail())
            if (skippedRisk > 0) add(skippedDetail)
            if (deferredDirectories > 0) add(deferredDetail)
        }.joinToString("\n")
    }

    companion object {
        fun read(
            number: (String) -> Long?,
            localChanges: Int,
            categoriesBlocked: Boolean,
            folderNames: Sequence<*> = emptySequence<Any>()
        ): SyncPeerRunReport {
            // A missing key falls back to `localChanges`; a negative value or one above
            // `Int.MAX_VALUE` is clamped.
            val changes = number("changes")?.coerceIn(0, Int.MAX_VALUE.toLong())?.toInt() ?: localChanges
            // A value outside 0..changes becomes null, which is stored as 0.
            val removed = number("removed")
                ?.takeIf { it in 0..changes }
                ?.toInt()
            // Kept only if transferred plus removed equals changes; for example, changes 5 with
            // removed 2 needs transferred 3. Otherwise `verifiedDetail` shows the change count.
            val transferred = number("transferred")
                ?.takeIf { it in 0..changes && it + (removed ?: 0) == changes.toLong() }
                ?.toInt()
            val skippedRisk = number("skippedRisk")?.coerceAtLeast(0L) ?: 0L
            // Only the first 200 entries are examined, then non-strings, names over 500 chars and
            // paths `SyncPlan.validPath` rejects are dropped, and duplicates are removed keeping
            // first order.
            val completedFolders = folderNames
                .take(200)
                .filterIsInstance<String>()
                .filter { it.length <= 500 && SyncPlan.validPath(it) }
                .distinct()
                .toList()
            // Clamped to 0..50,000; a missing key gives 0.
            val deferredDirectories = number("deferredDirectories")?.coerceIn(0L, 50_000L)?.toInt() ?: 0
            return SyncPeerRunReport(
                changes,
                skippedRisk,
                categoriesBlocked,
                transferred,
                removed ?: 0,
                completedFolders,
                deferredDirectories
            )
        }
    }
}
