/*
 * Recognizes a server refusal to delete a pairing and stores it in a config object, so later
 * cleanup attempts for the same identity can be skipped.
 */
package app.iso.gk.sync

import org.json.JSONObject

// Raised when the server reports this installation is not authorized to remove a pair.
internal class SyncCleanupDenied : IllegalStateException(
    "This installation is not authorized to remove the old server pairing",
) {
    companion object {
        /**
         * The regex must match the whole path, so only /pairs/ followed by exactly 64 lowercase
         * hex characters qualifies.
         */
        fun matches(path: String, method: String, status: Int, detail: String?): Boolean =
            method == "DELETE" &&
                status == 403 &&
                detail == "Pair is not authorized" &&
                path.matches(Regex("""/pairs/[0-9a-f]{64}"""))

        /**
         * This returns false when there is no entry for id, or when the stored entry belongs to
         * another deviceId.
         */
        fun blocked(cfg: JSONObject, id: String, identity: String): Boolean {
            val entry = cfg.optJSONObject("unpairServerCleanupDenied")?.optJSONObject(id)
                ?: return false
            return entry.optString("deviceId") == identity
        }

        fun record(cfg: JSONObject, id: String, identity: String, now: Long) {
            // The container is created on first use, and any existing entry for id is overwritten.
            val denied = cfg.optJSONObject("unpairServerCleanupDenied") ?: JSONObject().also {
                cfg.put("unpairServerCleanupDenied", it)
            }
            denied.put(
                id,
                JSONObject()
                    .put("deviceId", identity)
                    .put("reason", "not_member")
                    .put("recordedAt", now),
            )
        }
    }
}
