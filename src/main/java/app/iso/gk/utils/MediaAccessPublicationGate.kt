/*
 * Lets only the most recently begun pass publish a set of visible ids. begin bumps the revision
 * and clears the set, and complete, permits and admitQueried act only while their token and
 * signature are still current. Signature 0 publishes an empty set, which admitQueried never
 * extends.
 */
package app.iso.gk.utils

internal class MediaAccessPublicationGate {
    @Volatile
    var revision = 0L
        private set

    @Volatile
    var signature: Int? = null
        private set

    @Volatile
    var visibleIds: Set<Long>? = null
        private set

    @Synchronized
    fun begin(signature: Int): Long {
        revision += 1L
        this.signature = signature
        visibleIds = null
        return revision
    }

    @Synchronized
    fun complete(token: Long, currentSignature: Int, ids: Set<Long>): Boolean {
        // A token from an earlier begin returns false and leaves the set unchanged.
        if (token != revision || signature != currentSignature) return false
        visibleIds = if (currentSignature == 0) emptySet() else ids.toSet()
        return true
    }

    @Synchronized
    fun permits(token: Long, currentSignature: Int): Boolean {
        return token == revision && signature == currentSignature && visibleIds != null
    }

    @Synchronized
    fun admitQueried(token: Long, currentSignature: Int, ids: Collection<Long>) {
        if (currentSignature == 0 || !permits(token, currentSignature)) return
        val current = visibleIds ?: return
        if (!current.containsAll(ids)) visibleIds = current + ids
    }
}
