/*
 * Decides whether an incoming offer policy differs enough from the stored one to need review;
 * requiresReview returns only the second flag that changes computes.
 */
package app.iso.gk.sync

/** Compares a stored offer policy with an incoming one. */
object SyncFolderOfferReview {
    data class Policy(
        val mode: String,
        val twoWayDeletion: Boolean?,
        val options: SyncOptions,
        val requestedDestination: String,
        val revision: String?,
    )

    data class Change(val destinationChanged: Boolean, val requiresReview: Boolean)

    fun changes(previous: Policy, incoming: Policy): Change {
        val destinationChanged = previous.requestedDestination != incoming.requestedDestination
        /**
         * && binds tighter than ||, so a null incoming revision never triggers review, and a
         * stored null revision compares as empty: previous null with incoming "" gives no review.
         */
        val requiresReview = destinationChanged
                || previous.mode != incoming.mode
                || previous.twoWayDeletion != incoming.twoWayDeletion
                || previous.options != incoming.options
                || incoming.revision != null && incoming.revision != previous.revision.orEmpty()
        return Change(destinationChanged, requiresReview)
    }

    fun requiresReview(previous: Policy, incoming: Policy): Boolean = changes(previous, incoming).requiresReview
}
