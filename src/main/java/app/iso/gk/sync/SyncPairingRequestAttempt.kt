/*
 * Sends a pairing request for an invitation inside the pairing retry loop and, once the peer's
 * identity is validated, stores the request in the sync store. Every step rechecks the join
 * generation, so a newer join or a cancellation aborts the attempt. The current attempt number
 * flows out through the shared Ref and a posted Joining status.
 */
package app.iso.gk.sync

import android.content.Context
import java.io.IOException
import kotlin.jvm.internal.Ref
import org.json.JSONObject

private suspend fun requestPairingAttempt(
    deadline: Long,
    generation: Int,
    attempts: Ref.IntRef,
    invitationId: String,
    invitationLabel: String,
    context: Context,
    invitation: JSONObject,
    request: JSONObject,
    confirmNow: Boolean,
) {
    // Only IOExceptions, or errors whose message carries a known connection marker, are retried
    // until the deadline.
    SyncPairingWait.retry(
        deadline = deadline,
        now = SyncPairing::now,
        active = { generation == SyncPairing.joinGeneration.get() },
        retryable = { SyncPairingWait.retryable(it is IOException, it.message) },
        onAttempt = { attempt ->
            attempts.element = attempt
            SyncPairing.joining.postValue(
                SyncPairing.Joining(invitationId, invitationLabel, deadline, attempt),
            )
        },
        onFailure = { attempt, error ->
            SyncDiagnostics.event(
                "pair.connection_failed",
                mapOf("attempt" to attempt),
                error,
            )
        },
    ) {
        DeviceSync.guard()
        if (generation != SyncPairing.joinGeneration.get()) {
            throw IllegalStateException("Pairing cancelled")
        }
        // The op field goes on a copy, so the request object that is later stored never carries
        // it.
        val response = SyncPairing.call(
            context,
            invitation,
            JSONObject(request.toString()).put("op", "request"),
        )
        val identity = SyncPairing.identity(context)
        val receiverName = request.getString("name")
        SyncPairing.validateIdentity(invitation, response, identity, receiverName)
        // A non-blank requestHost from the response overwrites host in the request that gets
        // stored.
        response.optString("requestHost").takeIf(String::isNotBlank)
            ?.also { request.put("host", it) }
        if (confirmNow) {
            if (generation != SyncPairing.joinGeneration.get()) {
                throw IllegalStateException("Pairing cancelled")
            }
            SyncPairing.confirmRequest(context, invitation, request)
            request.put("accepted", true)
        }
        // Generation, deadline and pairJoinId are checked again inside the update, so a stale,
        // expired or superseded attempt throws before pairRequest is put.
        DeviceSync.store.update { root ->
            if (generation != SyncPairing.joinGeneration.get()) {
                throw IllegalStateException("Pairing cancelled")
            }
            if (SyncPairing.now() >= deadline) {
                throw IllegalStateException("Invitation expired")
            }
            if (root.optString("pairJoinId") != invitationId) {
                throw IllegalStateException("Pairing invitation changed")
            }
            root.put("pairRequest", request)
        }
    }
}
