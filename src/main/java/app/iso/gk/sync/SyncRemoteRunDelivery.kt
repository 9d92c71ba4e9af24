/*
 * Delivers a run request over a local route when one exists and otherwise queues it for the peer,
 * if queueing is allowed. request checks the admitted folders against an initial snapshot, then
 * calls direct with a payload builder that revalidates against a live snapshot at the moment it
 * runs. A failed direct send is queued only when the failure is a transport error that arrived
 * before the builder ran. revalidate rejects any live snapshot whose pairing key differs from the
 * initial one. deliver follows the same fallback rules without revalidating folders.
 */
package app.iso.gk.sync

import java.util.concurrent.CancellationException

/** Chooses a direct or queued path for run requests submitted from the phone. */
internal object SyncRemoteRunDelivery {
    enum class Channel { DIRECT, QUEUED }

    data class Snapshot<out Peer>(
        val peer: Peer,
        val pairingKey: String,
        val folders: List<SyncRunRequest.Folder>,
        val routes: List<String>,
    )

    fun <Peer> request(
        admitted: List<SyncRunRequest.Folder>,
        current: () -> Snapshot<Peer>,
        canQueue: () -> Boolean,
        transportError: (Exception) -> Boolean = SyncConnectionRoute::isFallbackError,
        direct: (Peer, String, () -> Map<String, Any?>) -> Boolean,
        enqueue: (Peer, SyncRunRequest.Batch) -> Unit,
    ): Channel {
        val initial = current()
        /**
         * The returned batch is discarded, so this call matters only for any exception it raises.
         */
        SyncRunRequest.revalidateRemote(admitted, initial.folders)
        val route = SyncConnectionRoute.localRequestRoute(initial.routes) ?: run {
            if (!canQueue()) error("Authorize Internet Sync to run these folders")
            // Queueing uses a fresh snapshot, which revalidate refuses if the pairing key has
            // changed since the initial snapshot.
            val snapshot = current()
            enqueue(snapshot.peer, revalidate(admitted, initial, snapshot))
            return Channel.QUEUED
        }
        /**
         * Set when the payload builder runs; after that the peer has taken the request, so a
         * failure is rethrown rather than queued.
         */
        var accepted = false
        try {
            val sent = direct(initial.peer, route, {
                // Marks the request accepted and revalidates it against the live snapshot.
                accepted = true
                // Any revalidation failure becomes SyncTransferCompatibilityException, which the
                // catch below rethrows instead of queueing.
                runCatching { revalidate(admitted, initial, current()) }.getOrElse {
                    throw SyncTransferCompatibilityException(it.message ?: "The paired device changed", it)
                }.let { SyncFolderControl.runRequest(it.targetIds) }
            })
            if (sent) return Channel.DIRECT
            // This IllegalStateException reaches the catch below and is queued only if
            // transportError classifies it as a transport error.
            error("Update obvoTo on the Cloud device to run from this phone")
        } catch (error: Exception) {
            // The request is queued only when every condition holds: it was not cancelled, it is
            // not a compatibility failure, it was not accepted, it is a transport error, and
            // queueing is allowed.
            if (error is CancellationException ||
                error is SyncTransferCompatibilityException || accepted || !transportError(error) || !canQueue()
            ) {
                throw error
            }
            val snapshot = current()
            enqueue(snapshot.peer, revalidate(admitted, initial, snapshot))
            return Channel.QUEUED
        }
    }

    fun <Peer> revalidate(
        admitted: List<SyncRunRequest.Folder>,
        initial: Snapshot<Peer>,
        live: Snapshot<Peer>,
    ): SyncRunRequest.Batch {
        // Even when the folders still match, a different pairing key means another device, so the
        // whole request fails.
        if (live.pairingKey != initial.pairingKey) error("The device pairing changed")
        return SyncRunRequest.revalidateRemote(admitted, live.folders)
    }

    /**
     * Attempts the local route when one exists; otherwise queues the request, if queueing is allowed.
     */
    inline fun deliver(
        routes: List<String>,
        canQueue: () -> Boolean,
        unavailable: () -> Exception,
        transportError: (Exception) -> Boolean = SyncConnectionRoute::isFallbackError,
        direct: (String, () -> Unit) -> Unit,
        enqueue: () -> Unit,
    ): Channel {
        val route = SyncConnectionRoute.localRequestRoute(routes) ?: run {
            if (!canQueue()) throw unavailable()
            enqueue()
            return Channel.QUEUED
        }
        // Set by the callback that direct receives, with the same meaning as in request.
        var accepted = false
        try {
            direct(route) {
                // Once acknowledged, a failure is rethrown instead of being queued.
                accepted = true
            }
            return Channel.DIRECT
        } catch (error: Exception) {
            if (error is CancellationException ||
                error is SyncTransferCompatibilityException || accepted || !transportError(error) || !canQueue()
            ) throw error
            enqueue()
            return Channel.QUEUED
        }
    }
}
