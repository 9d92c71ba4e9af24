/*
 * Holds a short-lived request to sync a set of folders, built through create or decoded by
 * readOrSkip, and turned back into a map by fields. The admit method checks that every requested
 * folder is currently eligible. The admission method then pairs that result with the pairing id
 * and each folder's policy. The resulting Admission lets later steps recheck that neither the
 * pairing nor any folder policy changed since approval.
 */
package app.iso.gk.sync

import java.util.concurrent.CancellationException

class SyncInternetRunRequest private constructor(
    val folders: List<String>,
    val created: Long
) {
    fun fields(): Map<String, Any> = mapOf(
        "folders" to folders,
        "created" to created
    )

    /**
     * The check is inclusive, so a request exactly 15,000 ms old still counts, and a negative age
     * also passes.
     */
    fun recentlyRequested(now: Long): Boolean = now - created <= LIFETIME_MS

    fun admit(eligible: List<String>): List<String>? {
        val approved = folders.toSet()
        val admitted = eligible
            .filter(approved::contains)
            .distinct()
        // For example, folders [a, b] with eligible [b, c, a] give [b, a] in eligible's order,
        // while eligible [a] gives null.
        return admitted.takeIf { it.size == approved.size }
    }

    fun admission(pairId: String, eligible: Map<String, SyncQueuedRun.Policy>): Admission? {
        val admitted = admit(eligible.keys.toList()) ?: return null
        // The getValue call cannot miss here, because every admitted folder comes from eligible's
        // keys.
        return Admission(pairId, admitted.associateWith(eligible::getValue))
    }

    class Admission(
        private val pairId: String,
        private val policies: Map<String, SyncQueuedRun.Policy>
    ) {
        val folders: List<String>
            get() = policies.keys.toList()

        fun requirePair(currentPair: String) {
            check(currentPair == pairId) { "The device pairing changed" }
        }

        fun policy(folder: String): SyncQueuedRun.Policy = checkNotNull(policies[folder]) {
            "Folder was not approved for this Sync request"
        }

        fun requirePolicy(currentPair: String, folder: String, current: SyncQueuedRun.Policy) {
            requirePair(currentPair)
            SyncQueuedRun.requireCurrentPolicy(policy(folder), current)
        }

        fun revalidate(currentPair: String, current: Map<String, SyncQueuedRun.Policy>) {
            requirePair(currentPair)
            // This uses map equality, so an added, removed or altered policy for any folder fails
            // the check.
            check(current == policies) { "Folder settings changed; review the Sync request" }
        }
    }

    companion object {
        private const val LIFETIME_MS = 15_000L

        fun create(folders: List<String>, created: Long): SyncInternetRunRequest {
            require(created >= 0) { "Invalid Sync request time" }
            require(folders.size in 1..1000) { "Invalid folder request" }
            require(folders.none(String::isBlank)) { "Invalid folder request" }
            // The size check runs on the list before duplicates are removed, so 1000 copies of one
            // folder pass and leave a single entry.
            return SyncInternetRunRequest(folders.distinct(), created)
        }

        fun readOrSkip(now: Long, decode: () -> Map<String, Any?>): SyncInternetRunRequest? {
            return try {
                val fields = decode()
                val rawFolders = fields["folders"] as? List<*> ?: error("Missing folders")
                val folders = rawFolders.map { it as? String ?: error("Invalid folder request") }
                val created = when (val value = fields["created"]) {
                    is Long -> value
                    is Int -> value.toLong()
                    else -> error("Invalid Sync request time")
                }
                create(folders, created).also {
                    val age = now - created
                    // Allows up to a minute of clock skew into the future and a day of age
                    if (now < 0 || age !in -60_000L..86_400_000L) error("Sync request expired")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        }
    }
}
