/*
 * Rebuilds the run request when it is sent instead of reusing what was loaded earlier, then hands
 * the old and new views to SyncRemoteRunDelivery.revalidate before the request is built.
 */
package app.iso.gk.sync

import android.content.Context
import org.json.JSONObject

/**
 * Request body for [DeviceSync.requestRemoteRun]: re-reads the peer, checks
 * that sync with it is still on, revalidates the admitted folders against the
 * current state and builds the run request for the remaining targets.
 */
internal class DeviceSyncRequestRemoteRun(
    private val admitted: List<RequestedFolderBinding>,
    private val initial: SyncRemoteRunDelivery.Snapshot<*>,
    private val sending: () -> Unit,
    private val sync: app.iso.gk.sync.DeviceSync,
    private val peerId: String,
    private val ids: List<String>,
    private val context: Context,
) : () -> Map<String, Any?> {
    override fun invoke(): Map<String, Any?> {
        sync.guard()
        val view = sync.store.readPeer(peerId)
        // check throws IllegalStateException with this message, so neither sending nor the request
        // happens.
        check(SyncPeerControl.enabled(view)) { "Sync with this device is off" }
        // Set gives a hash lookup in the filter below; duplicate ids collapse.
        val set = SyncRunnableFolders.ids(view, ids).toSet()
        val received =
            SyncFolders.list(view).filter {
                it.received && set.contains(it.id)
            }
        // getJSONObject and getString throw JSONException when the field is missing.
        val peer = view.getJSONObject("peer")
        val key = peer.getString("key")
        // folders and routes come from the same list, so index i in each names one folder.
        val folders = received.map(::runRequestTarget)
        val routes =
            received.map {
                SyncTransport.folderRoute(context, peer, it)
            }
        val batch =
            SyncRemoteRunDelivery.revalidate(
                claimed = admitted,
                loaded = initial,
                current =
                    SyncRemoteRunDelivery.Snapshot(
                        view,
                        key,
                        folders,
                        routes,
                    ),
            )
        // Runs only after revalidate returns, so it is skipped when any earlier step throws.
        sending()
        // Uses the revalidated target ids, not the received folder ids.
        return SyncFolderControl.runRequest(batch.targetIds)
    }
}
