package app.iso.gk.sync

/**
 * Reconciliation of one folder offer with the folder status the target peer
 * reported. Pure: a reported destination is only trusted when it matches what
 * this side independently advertised.
 *
 * Rules:
 * - A reply from another peer, or for an offer without a peer, changes nothing.
 * - A "removed" reply that names a destination removes the offer only when
 *   that destination is the offer's. One without a destination must carry the
 *   offer's current revision.
 * - Every other reply must carry the offer's current revision when the offer
 *   has one.
 * - "pending" and "declined" are shown for review unless the offer is
 *   already accepted.
 * - An "accepted" status is only trusted when the reported destination
 *   matches what this side advertised.
 */
object SyncFolderReply {

    /** The offer side of the decision. */
    data class Offer(
        val peer: String,
        val revision: String?,
        val destination: String,
        val mode: String,
        val status: String,
    )

    /**
     * The folder status the target peer reported. peer and twoWayDeletion
     * are null when the reply omitted them.
     */
    data class Reply(
        val peer: String?,
        val revision: String,
        val status: String,
        val destination: String,
        val mode: String,
        val twoWayDeletion: Boolean?,
    )

    /** A new acceptance fingerprint and the time the folder run may start. */
    data class Acceptance(val version: String, val runReadyAt: Long)

    sealed interface Update {
        /** Leave the record untouched. */
        data object Keep : Update

        /** The receiver confirmed a folder destination. */
        data class Accept(val destination: String, val newAcceptance: Acceptance?) : Update

        /**
         * The target asked for a decision or declined. [status] is "pending"
         * or "declined".
         */
        data class Review(val status: String) : Update

        /** The target removed its destination. */
        data object Remove : Update
    }

    /**
     * @param advertised folder destinations this side advertised — the
     *   accepted status is trusted only when the reply's destination matches.
     * @param optionsMatch whether this side's wanted options equal what was
     *   advertised.
     * @param acceptanceVersion the current acceptance fingerprint — read only
     *   on the accept path.
     */
    fun transition(
        offer: Offer,
        reply: Reply,
        lastAcceptance: String,
        now: Long,
        advertised: () -> Set<String>,
        optionsMatch: () -> Boolean,
        acceptanceVersion: () -> String,
    ): Update {
        if (offer.peer.isBlank()) return Update.Keep
        // A reply that omitted its peer is still applied; only a different named peer is ignored.
        if (reply.peer != null && reply.peer != offer.peer) return Update.Keep
        // An offer without a revision accepts any reply revision.
        val revisionFresh = offer.revision == null || reply.revision == offer.revision
        // A removal is checked before the revision rule, so one that names the offer's destination
        // removes the offer even when its revision is stale.
        if (reply.status == "removed") {
            return if (
                if (reply.destination.isBlank()) revisionFresh else reply.destination == offer.destination
            ) {
                Update.Remove
            } else {
                Update.Keep
            }
        }
        if (!revisionFresh) return Update.Keep
        if (reply.status == "pending" || reply.status == "declined") {
            // An accepted offer is never downgraded to review by a later pending or declined
            // reply.
            if (offer.status == "accepted") return Update.Keep
            return Update.Review(reply.status)
        }
        // Statuses other than the four known ones leave the record unchanged.
        if (reply.status != "accepted") return Update.Keep
        // The advertised and options lambdas are only invoked here, after the status checks, so
        // pending, declined and unknown replies never compute them.
        if (!syncAcceptedDestinationMatches(
                reply.destination,
                advertised(),
                offer.mode,
                reply.mode,
                optionsMatch(),
                reply.twoWayDeletion,
            )
        ) {
            return Update.Keep
        }
        // A new acceptance is only created when the current fingerprint
        // differs from the last one.
        val version = acceptanceVersion()
        val newAcceptance = if (version == lastAcceptance) {
            null
        } else {
            Acceptance(version = version, runReadyAt = SyncAcceptedFolderRun.readyAt(now))
        }
        // The destination is confirmed even when the fingerprint is unchanged; newAcceptance is
        // then null and no new run time is set.
        return Update.Accept(reply.destination, newAcceptance)
    }
}
