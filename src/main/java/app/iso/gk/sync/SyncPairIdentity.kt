/*
 * Validates each step of a device-pairing handshake by throwing instead of returning results.
 * Malformed input fails a require and raises IllegalArgumentException. Mismatched or stale state
 * fails a check and raises IllegalStateException. bound is the shared core: requireRequest,
 * acceptance and Response.verify all pass through it. It confirms that the ids are well-formed,
 * that receiver differs from sender, and that the observed ids equal the expected ones. fresh and
 * confirmation gate an invitation on version, expiry and used or confirmed flags. Response pairs
 * fields(), which writes the values out, with verify, which reads them back through a lookup.
 */
package app.iso.gk.sync

object SyncPairIdentity {
    fun requireRequest(
        version: Long,
        invitation: String,
        sender: String,
        localDevice: String,
        requestedInvitation: String?,
        requestedSender: String?,
        receiver: String
    ) {
        // Only version 1 from this device is accepted. receiver is passed as both expected and
        // actual receiver, so that comparison always holds and only the requested invitation and
        // sender are checked. A null requested value fails that check.
        require(version == 1L && sender == localDevice) {
            "Pairing invitation does not belong to this device"
        }
        bound(invitation, sender, receiver, requestedInvitation, requestedSender, receiver)
    }

    fun acceptance(expected: Acceptance, actual: Acceptance) {
        bound(
            expected.invitation,
            expected.sender,
            expected.receiver,
            actual.invitation,
            actual.sender,
            actual.receiver
        )
        // Both codes must be equal and must match exactly six digits, since matches tests the
        // whole string. "123456" passes, but "12345" or "1234567" fail even when they equal the
        // expected code.
        val valid = actual.key.isNotBlank() &&
            actual.key == expected.key &&
            actual.code == expected.code &&
            Regex("[0-9]{6}").matches(actual.code)
        check(valid) { "Pairing code or key does not match" }
    }

    fun confirmation(
        accepted: Boolean,
        confirmed: Boolean,
        used: Boolean,
        expires: Long,
        now: Long
    ) {
        // This runs before the acceptance check, so an expired or reused pairing reports that
        // error even if it was never accepted. The comparison is strict: at now == expires the
        // pairing is already expired.
        check(!confirmed && !used && now < expires) { "Pairing expired or already confirmed" }
        requireReceiverAcceptance(accepted)
    }

    fun requireReceiverAcceptance(accepted: Boolean) {
        check(accepted) { "Wait for the receiving device to press Accept after comparing the code" }
    }

    fun validId(value: String): Boolean =
        SyncEncryptionFingerprint.validIdentity(value)

    fun fresh(
        version: Long,
        invitation: String,
        sender: String,
        name: String,
        expires: Long,
        now: Long,
        used: Boolean = false,
        paired: Boolean = false
    ) {
        // The name must be non-blank and at most 80 characters long. Expiry and use are tested
        // only after the format passes.
        require(version == 1L && validId(invitation) && validId(sender) &&
            name.isNotBlank() && name.length <= 80) {
            "Create a new invitation using the latest obvoTo on both devices"
        }
        check(now < expires) { "Invitation expired" }
        check(!used && !paired) { "Invitation already used" }
    }

    fun bound(
        invitation: String,
        sender: String,
        receiver: String,
        actualInvitation: String?,
        actualSender: String?,
        actualReceiver: String?
    ) {
        // Malformed expected ids fail with IllegalArgumentException before any comparison. A null
        // actual id can never equal the non-null expected one, so it fails the check below.
        require(validId(invitation) && validId(sender)) { "Invalid invitation or sending device identity" }
        require(validId(receiver) && receiver != sender) {
            "Invalid receiving device identity"
        }
        check(invitation == actualInvitation &&
            sender == actualSender &&
            receiver == actualReceiver) {
            "Pairing device identity does not match the invitation"
        }
    }

    /**
     * This is true only after a copy, while the invitation is neither used nor confirmed.
     */
    fun waitingForJoin(
        copied: Boolean,
        used: Boolean,
        confirmed: Boolean
    ): Boolean =
        copied && !used && !confirmed

    data class Acceptance(
        val invitation: String,
        val sender: String,
        val receiver: String,
        val key: String,
        val code: String
    )

    data class Response(
        val invitation: String,
        val sender: String,
        val senderName: String,
        val receiver: String,
        val receiverName: String
    ) {
        /**
         * These keys are the ones verify reads back, so renaming a key here requires the same
         * change there.
         */
        fun fields(): Map<String, String> = mapOf(
            "invitationId" to invitation,
            "senderDeviceId" to sender,
            "senderName" to senderName,
            "receiverDeviceId" to receiver,
            "receiverName" to receiverName
        )

        /**
         * The ids are checked through bound before the names, so an id mismatch is reported first.
         */
        fun verify(value: (String) -> String) {
            bound(
                invitation,
                sender,
                receiver,
                value("invitationId"),
                value("senderDeviceId"),
                value("receiverDeviceId")
            )
            check(value("senderName") == senderName &&
                value("receiverName") == receiverName) {
                "Pairing device names do not match the invitation"
            }
        }
    }
}
