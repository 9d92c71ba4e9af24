/*
 * Gathers history entries from every sync peer view and from the legacy "quickTapHistory" array.
 * It then imports into QuickShareTransfers only those flagged quickShare or filed under "Quick
 * Send", and returns the stored transfers. The import runs before the list read, so entries
 * migrated in this call are in the returned list.
 */
package app.iso.gk.ui

import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.QuickShareTransfers
import app.iso.gk.sync.SyncPeers
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class LoadReceiptsLoader(
    private val activity: QuickSendActivity,
) : suspend (CoroutineScope) -> List<JSONObject> {

    override suspend operator fun invoke(scope: CoroutineScope): List<JSONObject> {
        val config = DeviceSync.config(activity)
        // A peer without a history array adds nothing, and non-object elements are dropped by
        // mapNotNull.
        val peerHistory =
            SyncPeers.views(config)
                .flatMap { peer ->
                    val arr = peer.optJSONArray("history")
                    (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }
                }
        val legacyArray = config.optJSONArray("quickTapHistory")
        // Unlike the peer path, getJSONObject throws if an element is not an object.
        val legacy = legacyArray?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }
        // Only entries that were sent through Quick Send are migrated.
        val migrated = (peerHistory + (legacy ?: emptyList())).filter { item ->
            item.optBoolean("quickShare") || item.optString("folder") == "Quick Send"
        }
        QuickShareTransfers.importLegacy(activity, migrated)
        // Asks for one more than historyLimit, e.g. 21 entries when the limit is 20.
        return QuickShareTransfers.list(activity, activity.historyLimit + 1)
    }
}
