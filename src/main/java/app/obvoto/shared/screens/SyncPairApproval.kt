/*
 * Maps the pairing handshake's two flags to one of four dialog states, each setting whether
 * approval is allowed, an optional waiting message and the dismiss label.
 */
package app.obvoto.shared.screens

enum class SyncPairApproval(
    val canApprove: Boolean,
    val status: String?,
    val dismissLabel: String,
) {
    SENDER_WAITING(
        canApprove = false,
        status = "Waiting for the receiving device to accept the matching code.",
        dismissLabel = "Not now",
    ),
    SENDER_READY(
        canApprove = true,
        status = null,
        dismissLabel = "Not now",
    ),
    RECEIVER_READY(
        canApprove = true,
        status = null,
        dismissLabel = "Close",
    ),
    RECEIVER_WAITING(
        canApprove = false,
        status = "Waiting for sender confirmation.",
        dismissLabel = "Close",
    );

    companion object {
        /**
         * inviting=true with receiverAccepted=true gives SENDER_READY, and inviting alone gives
         * SENDER_WAITING. Without inviting, an accepted receiver waits, and otherwise it is ready.
         * Only the waiting states carry a status.
         */
        fun current(
            inviting: Boolean,
            receiverAccepted: Boolean,
        ): SyncPairApproval = when {
            inviting && receiverAccepted -> SENDER_READY
            inviting -> SENDER_WAITING
            receiverAccepted -> RECEIVER_WAITING
            else -> RECEIVER_READY
        }
    }
}
