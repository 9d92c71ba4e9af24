/*
 * Identifies a reviewed folder invitation by peer and id, with revision telling its versions apart
 * so a stale review can be rejected.
 */
package app.obvoto.shared.screens

internal data class SyncRequestReviewKey(
    val peer: String,
    val id: String,
    val revision: String,
) {
    fun sameRequest(other: SyncRequestReviewKey): Boolean =
        peer == other.peer && id == other.id

    fun <T> latestIn(requests: Iterable<T>, key: (T) -> SyncRequestReviewKey): T? =
        requests.firstOrNull { sameRequest(key(it)) }

    fun requireCurrent(current: SyncRequestReviewKey?) {
        // A null current, any field difference or a blank revision throws IllegalStateException.
        check(revision.isNotBlank() && current == this) {
            "The folder invitation changed or is no longer available. Review it before choosing a destination."
        }
    }
}
