/*
 * Checks chosen folder pair ids against the current folder list and turns them into sync request
 * batches. batches rejects missing, disabled or unlinked pairs and splits the rest by the received
 * flag. revalidateRemote and receiverTargets both go through batches and accept only a result that
 * is a single batch of received folders.
 */
package app.iso.gk.sync

object SyncRunRequest {
    data class Folder(
        val id: String,
        val remoteId: String,
        val received: Boolean,
        val enabled: Boolean,
    )

    /**
     * dedupLabel sorts the targets, so their order never changes the label: runner "x" with
     * targets ["b","a"] gives "request:x:a,b".
     */
    data class Batch(
        val remoteCloud: Boolean,
        val localIds: List<String>,
        val targetIds: List<String>,
    ) { fun dedupLabel(runner: String): String = "request:$runner:${targetIds.sorted().joinToString(",")}" }

    fun batches(folders: List<Folder>, ids: List<String>): List<Batch> {
        require(ids.isNotEmpty()) { "Enable a folder pair first" }
        val byId = folders.associateBy(Folder::id)
        // distinct drops repeated ids before checking. The checks run in a fixed order, so a
        // removed pair reports removal before any enabled or link check.
        val selected = ids.distinct().map { id ->
            val folder = byId[id] ?: throw IllegalStateException("Folder pair was removed")
            if (!folder.enabled) throw IllegalStateException("Choose an enabled folder")
            if (folder.remoteId.isBlank()) throw IllegalStateException("The paired folder is not linked yet")
            folder
        }
        // The result has at most two batches. Received folders target their remoteId, others their
        // own id. Two received pairs sharing remoteId "r1" give targetIds ["r1"] but two localIds.
        return selected.groupBy(Folder::received).map { (remote, items) ->
            Batch(
                remoteCloud = remote,
                localIds = items.map(Folder::id),
                targetIds = items.map { if (remote) it.remoteId else it.id }.distinct(),
            )
        }
    }

    fun revalidateRemote(admitted: List<Folder>, eligible: List<Folder>): Batch {
        // Set equality ignores order and duplicates, but data class equality means any changed
        // field in any folder fails here.
        require(eligible.isNotEmpty() && eligible.toSet() == admitted.toSet()) { "Folder settings changed; review the Sync request" }
        val batch = batches(eligible, admitted.map(Folder::id)).singleOrNull()
            ?: throw IllegalStateException("Choose enabled received folders")
        if (!batch.remoteCloud) throw IllegalStateException("Choose enabled received folders")
        return batch
    }

    fun receiverTargets(folders: List<Folder>, ids: List<String>): List<String> {
        val batch = batches(folders, ids).singleOrNull()
            ?: throw IllegalStateException("Choose enabled received folders")
        if (!batch.remoteCloud) throw IllegalStateException("Choose enabled received folders")
        return batch.targetIds
    }
}
