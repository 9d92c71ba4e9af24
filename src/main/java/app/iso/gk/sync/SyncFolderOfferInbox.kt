/*
 * Merges a repeated cloud offer into the stored entry. update takes the stored state, or null for
 * a first offer, and asks requiresReview, which fills fields the offer omits from the stored
 * policy before SyncFolderOfferReview compares them.
 */
package app.iso.gk.sync

/**
 * Merges a repeated cloud offer into the stored one. Offers whose policy needs review become
 * pending again.
 */
object SyncFolderOfferInbox {
    data class Existing(
        val policy: SyncFolderOfferReview.Policy,
        val status: String,
        val retryToken: String,
    )

    data class Offer(
        val policy: SyncFolderOfferReview.Policy,
        val carriesPolicy: Boolean,
        val carriesDestination: Boolean,
        val retryToken: String,
    )

    data class Update(
        val status: String,
        val opensReview: Boolean = false,
        val keepApproved: Boolean = false,
        val retryChanged: Boolean = false,
        val notify: Boolean = false,
    )

    /**
     * Returns remote only when remote and cloudEpoch are both non-blank and received is false; any
     * other combination gives null.
     */
    fun supersededSource(remote: String, received: Boolean, cloudEpoch: String): String? =
        if (remote.isNotBlank() && !received && cloudEpoch.isNotBlank()) remote else null

    fun update(existing: Existing?, offer: Offer): Update {
        // A removed entry stays removed, and every flag stays false even if the policy or retry
        // token changed.
        if (existing?.status == "removed") return Update("removed")

        // A blank token never counts as a change; with no existing entry, any non-blank token
        // does.
        val retryChanged = offer.retryToken.isNotBlank() && offer.retryToken != existing?.retryToken
        val policyChanged = existing == null || requiresReview(existing.policy, offer)
        // checkNotNull cannot fail, because policyChanged is false only when existing is non-null.
        val status = if (policyChanged) "pending" else checkNotNull(existing).status
        val reopenApproved = policyChanged && existing?.status == "accepted"
        // Example: an accepted entry with an unchanged policy and a new retry token stays accepted
        // with notify false, while a pending entry given the same offer notifies.
        val notify = status == "pending" && (policyChanged || retryChanged)
        return Update(
            status = status,
            opensReview = policyChanged,
            keepApproved = reopenApproved,
            retryChanged = retryChanged,
            notify = notify,
        )
    }

    fun requiresReview(previous: SyncFolderOfferReview.Policy, offer: Offer): Boolean {
        // Parts the offer does not carry keep the previously known values.
        val policyForReview = offer.policy.copy(
            mode = if (offer.carriesPolicy) offer.policy.mode else previous.mode,
            twoWayDeletion = if (offer.carriesPolicy) offer.policy.twoWayDeletion else previous.twoWayDeletion,
            options = if (offer.carriesPolicy) offer.policy.options else previous.options,
            requestedDestination = if (offer.carriesDestination) offer.policy.requestedDestination
                else previous.requestedDestination,
        )
        // The revision always comes from the offer, so a non-null offer revision can still require
        // review.
        return SyncFolderOfferReview.requiresReview(previous, policyForReview)
    }
}
