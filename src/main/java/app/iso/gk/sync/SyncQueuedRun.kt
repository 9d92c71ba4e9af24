/*
 * Drives a queued sync batch: nextAdmitted picks the next unit of work from admitted, enabled
 * folders, and run loops over a work supplier until it runs dry or the batch is lost. Local work
 * syncs one folder against a Policy snapshot, while Remote work passes a group of already received
 * folders to a requester. Batch ownership is re-checked around each step, and a failed local run
 * may be retried once.
 */
package app.iso.gk.sync

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

object SyncQueuedRun {
    sealed interface Work {
        data class Local(val id: String) : Work
        data class Remote(val ids: List<String>) : Work
    }

    /**
     * Compared by data-class equality in requireCurrentPolicy, so any field that compares unequal
     * counts as a settings change.
     */
    data class Policy(
        val sourcePath: String,
        val sourceAlbum: String = "",
        val destinationId: String,
        val mode: String,
        val options: SyncOptions,
        val connection: String,
        val revision: String,
        val cloudEpoch: String,
        val categorySignature: String,
        val tool: String,
        val deletesInTwoWay: Boolean = true
    )

    /**
     * Throws IllegalStateException when actual is null or differs from expected.
     */
    fun requireCurrentPolicy(expected: Policy, actual: Policy?) {
        check(actual == expected) { "Folder settings changed; review the Sync request" }
    }

    // Keeps the order of the eligible list. Prefers a folder that has not been
    // received yet; returns null when admission retains nothing.
    fun nextAdmitted(
        admission: SyncRunAdmission,
        ticket: SyncRunAdmission.Ticket,
        eligible: List<SyncRunRequest.Folder>,
        admitted: Map<String, SyncRunRequest.Folder>,
        requireAll: Boolean
    ): Work? {
        // A folder whose admitted entry is missing or no longer equal to it is dropped.
        val candidates = eligible
            .filter { it.enabled && admitted[it.id] == it }
        val retained = admission.retain(ticket, candidates.mapTo(LinkedHashSet()) { it.id }, requireAll)
        if (retained.isNullOrEmpty()) return null
        val survivors = candidates.filter { it.id in retained }
        // Example: survivors A (received), B, C give Local(B); only when all are received is one
        // Remote built from every id.
        return survivors.firstOrNull { !it.received }
            ?.let { Work.Local(it.id) }
            ?: Work.Remote(survivors.map { it.id })
    }

    suspend fun run(
        next: () -> Work?,
        ownsBatch: () -> Boolean,
        policy: (String) -> Policy,
        runLocal: suspend (String, Policy) -> Unit,
        requestRemote: suspend (List<String>) -> Unit,
        retryDelayMillis: (() -> Long)?,
        onRetry: (String, Long) -> Unit,
        complete: (List<String>) -> Boolean
    ): Boolean {
        while (true) {
            if (!ownsBatch()) return false
            coroutineContext.ensureActive()
            // True is returned only if the batch is still owned once the supplier is exhausted.
            when (val work = next() ?: return ownsBatch()) {
                is Work.Remote -> {
                    if (!ownsBatch()) return false
                    requestRemote(work.ids)
                    // A false from complete stops the whole run, not just this item.
                    if (!ownsBatch() || !complete(work.ids)) return false
                }
                is Work.Local -> {
                    // A retry reuses this snapshot rather than reading the policy again.
                    val current = policy(work.id)
                    if (!ownsBatch()) return false
                    try {
                        runLocal(work.id, current)
                    } catch (e: Exception) {
                        // If the coroutine was cancelled, this throws instead of retrying.
                        coroutineContext.ensureActive()
                        if (!ownsBatch()) return false
                        // With no schedule, or a null delay for this exception, the original error
                        // propagates.
                        val schedule = retryDelayMillis ?: throw e
                        val delayMillis = SyncTransferRetry.delayAfter(e, false, schedule()) ?: throw e
                        onRetry(work.id, delayMillis)
                        delay(delayMillis)
                        if (!ownsBatch()) return false
                        requireCurrentPolicy(current, policy(work.id))
                        if (!ownsBatch()) return false
                        // A second failure escapes the catch and ends the run.
                        runLocal(work.id, current)
                    }
                    if (!ownsBatch() || !complete(listOf(work.id))) return false
                }
            }
        }
    }
}
