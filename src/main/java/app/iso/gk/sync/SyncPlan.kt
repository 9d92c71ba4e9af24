/*
 * Turns snapshots of the local and remote folders into an ordered list of copy and recycle actions
 * for a chosen mode. build walks every path found on either side in sorted order and compares the
 * two Entry hashes. In two-way mode it also uses the hashes from the last sync to tell edits from
 * deletions. It then filters the collected actions so each target on each side gets at most one.
 */
package app.iso.gk.sync

object SyncPlan {
    // Recycling requires acceptance and either an upload mirror or two-way mode with deletions accepted.
    fun receiverCanRecycle(mode: String, accepted: Boolean, twoWayDeletionAccepted: Boolean): Boolean =
        accepted && (mode == "MIRROR_UPLOAD" || (mode == "TWO_WAY" && twoWayDeletionAccepted))

    /**
     * Rejects absolute paths, backslashes, NUL, empty segments (so no "//" or trailing slash), "."
     * and ".." segments, and any segment starting with ".obvoto-sync".
     */
    fun validPath(path: String): Boolean = path.isNotBlank() && path.length <= 1024 && !path.startsWith('/') && !path.contains('\\') && !path.contains('\u0000') &&
        path.split('/').all { it.isNotBlank() && it != "." && it != ".." && !it.startsWith(".obvoto-sync") }

    /**
     * Kinds ending in _LOCAL act on this device and _REMOTE on the other; UPLOAD writes remotely
     * and DOWNLOAD locally, the split the final filter in build relies on.
     */
    enum class Kind { UPLOAD, DOWNLOAD, COPY_LOCAL, COPY_REMOTE, RECYCLE_LOCAL, RECYCLE_REMOTE }
    enum class Mode(
        val label: String,
        val description: String,
    ) {
        TWO_WAY(
            label = "Two-way",
            description = "Merge additions and edits in both directions. Recycle unchanged copies deleted on the other device. Conflicts keep both copies.",
        ),
        UPLOAD(
            label = "Upload only",
            description = "Send this folder's additions and edits. Keep extra files on the other device.",
        ),
        DOWNLOAD(
            label = "Download only",
            description = "Receive additions and edits. Keep extra files on this device.",
        ),
        MIRROR_UPLOAD(
            label = "Upload mirror",
            description = "Make the other folder match this one. Recycle destination-only files.",
        ),
        MIRROR_DOWNLOAD(
            label = "Download mirror",
            description = "Make this folder match the other one. Recycle local-only files.",
        ),
        BACKUP(
            label = "Backup · add only",
            description = "Send new files. Never replace or delete an existing destination file.",
        ),
        BACKUP_DOWNLOAD(
            label = "Receive backup · add only",
            description = "Receive new files. Never replace or delete an existing destination file.",
        );

        /**
         * When node is true, each one-directional mode becomes its opposite, so UPLOAD becomes
         * DOWNLOAD and BACKUP becomes BACKUP_DOWNLOAD. TWO_WAY stays as it is.
         */
        fun forLocalDevice(node: Boolean): Mode = if (!node) this else when (this) {
            UPLOAD -> DOWNLOAD
            DOWNLOAD -> UPLOAD
            MIRROR_UPLOAD -> MIRROR_DOWNLOAD
            MIRROR_DOWNLOAD -> MIRROR_UPLOAD
            BACKUP -> BACKUP_DOWNLOAD
            BACKUP_DOWNLOAD -> BACKUP
            TWO_WAY -> TWO_WAY
        }

        // Download-direction modes invert the endpoint order.
        fun localEndpointFirst(cloudIsLocal: Boolean): Boolean = when (this) {
            DOWNLOAD, MIRROR_DOWNLOAD, BACKUP_DOWNLOAD -> !cloudIsLocal
            else -> cloudIsLocal
        }
        /**
         * In build, only the two mirror modes recycle in the one-directional branches.
         */
        val mirror: Boolean get() = this == MIRROR_UPLOAD || this == MIRROR_DOWNLOAD
    }
    data class Entry(val path: String, val size: Long, val hash: String)
    /**
     * Hashes each side had at the last sync; null means the file was absent on that side then.
     */
    data class Seen(val local: String?, val remote: String?)
    /**
     * In every action built here, expected is the hash currently at the target on the destination
     * side, or null when nothing is there.
     */
    data class Action(val kind: Kind, val source: String, val target: String, val hash: String, val size: Long, val expected: String? = null)

    /**
     * Takes the first 12 hash characters, so "dir/a.txt" with hash "abcdef0123456789" becomes
     * "dir/a (sync conflict abcdef012345).txt"; a name without a dot gets no extension.
     */
    private fun conflict(e: Entry): String {
        val parent = e.path.substringBeforeLast('/', "").let { if (it.isEmpty()) "" else "$it/" }
        val file = e.path.substringAfterLast('/'); val stem = file.substringBeforeLast('.', file); val ext = file.substringAfterLast('.', "")
        return parent + stem + " (sync conflict " + e.hash.take(12) + ")" + if (ext.isEmpty()) "" else ".$ext"
    }

    fun build(local: Map<String, Entry>, remote: Map<String, Entry>, seen: Map<String, Seen>, mode: Mode): List<Action> {
        val ops = mutableListOf<Action>()
        // copy targets e.path unless another target is given. recycle sets expected to the entry's
        // own hash, naming the exact version to recycle.
        fun copy(k: Kind, e: Entry, t: String = e.path, expected: String? = null) {
            ops += Action(k, e.path, t, e.hash, e.size, expected)
        }
        fun recycle(k: Kind, e: Entry) {
            ops += Action(k, e.path, e.path, e.hash, e.size, e.hash)
        }

        // The sorted union fixes the action order independently of map order. A single invalid
        // path throws IllegalArgumentException, and no plan is returned.
        for (p in (local.keys + remote.keys).sorted()) {
            require(validPath(p)) { "Unsupported sync path" }
            val l = local[p]
            val r = remote[p]
            val s = seen[p]
            // Equal hashes need no action in any mode. Both sides can't be null, because every
            // path comes from one of the maps.
            if (l?.hash == r?.hash) continue
            when (mode) {
                Mode.BACKUP -> {
                    if (l != null && r == null) copy(Kind.UPLOAD, l)
                }
                Mode.BACKUP_DOWNLOAD -> {
                    if (r != null && l == null) copy(Kind.DOWNLOAD, r)
                }
                // A present source always overwrites the destination. A source-side absence
                // recycles the destination only when the mode is a mirror.
                Mode.UPLOAD, Mode.MIRROR_UPLOAD -> {
                    if (l != null) copy(Kind.UPLOAD, l, expected = r?.hash)
                    else if (mode.mirror && r != null) recycle(Kind.RECYCLE_REMOTE, r)
                }
                Mode.DOWNLOAD, Mode.MIRROR_DOWNLOAD -> {
                    if (r != null) copy(Kind.DOWNLOAD, r, expected = l?.hash)
                    else if (mode.mirror && l != null) recycle(Kind.RECYCLE_LOCAL, l)
                }
                Mode.TWO_WAY -> when {
                    l == null && r != null -> {
                        // Existing state proves local deletion; otherwise it is an addition.
                        if (s != null && s.remote == r.hash) {
                            // If the last sync saw no local copy either, nothing is done.
                            if (s.local != null) recycle(Kind.RECYCLE_REMOTE, r)
                        } else copy(Kind.DOWNLOAD, r)
                    }
                    r == null && l != null -> {
                        // The local file is recycled only when it is unchanged since the last sync
                        // and the remote side had it then. A changed or untracked local file is
                        // uploaded.
                        if (s != null && s.local == l.hash) {
                            if (s.remote != null) recycle(Kind.RECYCLE_LOCAL, l)
                        } else copy(Kind.UPLOAD, l)
                    }
                    // lc and rc mark which side changed since the last sync. With no Seen record,
                    // both count as changed.
                    l != null && r != null && (s?.local != l.hash || s?.remote != r.hash) -> {
                        val lc = s == null || s.local != l.hash
                        val rc = s == null || s.remote != r.hash
                        if (lc && !rc) copy(Kind.UPLOAD, l, expected = r.hash)
                        else if (rc && !lc) copy(Kind.DOWNLOAD, r, expected = l.hash)
                        else {
                            // When both sides changed, the entry with the lexicographically
                            // smaller hash gets the conflict name on both sides and the other
                            // entry takes the original path. The choice depends only on the
                            // hashes, not on which side is local.
                            val winner = if (l.hash < r.hash) l else r
                            val cp = conflict(winner)
                            // A conflict name that already holds the same hash counts as free, and
                            // the copies below skip any side where it exists. A different hash
                            // there aborts the whole build.
                            val lcOccupied = local[cp]?.hash?.let { it != winner.hash } == true
                            val rcOccupied = remote[cp]?.hash?.let { it != winner.hash } == true
                            if (lcOccupied || rcOccupied) throw IllegalArgumentException("Conflict filename occupied; review required")
                            if (winner === l) {
                                // The local version is kept under the conflict name; the remote one takes the original path.
                                if (local[cp] == null) copy(Kind.COPY_LOCAL, l, cp)
                                if (remote[cp] == null) copy(Kind.UPLOAD, l, cp)
                                copy(Kind.DOWNLOAD, r, expected = l.hash)
                            } else {
                                // The remote version is kept under the conflict name; the local one takes the original path.
                                if (remote[cp] == null) copy(Kind.COPY_REMOTE, r, cp)
                                if (local[cp] == null) copy(Kind.DOWNLOAD, r, cp)
                                copy(Kind.UPLOAD, l, expected = r.hash)
                            }
                        }
                    }
                }
            }
        }
        // Deduplicate paths deterministically while preserving the first action.
        val seenKeys = mutableSetOf<Pair<Boolean, String>>()
        // The key pairs the target with whether the action writes locally, so the first action per
        // side and target wins. For example, a queued conflict upload to a name blocks a later
        // upload of that same name.
        return ops.filter { seenKeys.add((it.kind in setOf(Kind.DOWNLOAD, Kind.COPY_LOCAL, Kind.RECYCLE_LOCAL)) to it.target) }
    }
}
