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
        val delivery = SyncRemoteRunDelivery
        val list = admitted
        val snapshot = initial
        sync.guard()
        val obj = sync.store.readPeer(peerId)
        // check throws IllegalStateException with this message, so nothing further runs when sync
        // is off.
        check(SyncPeerControl.enabled(obj)) { "Sync with this device is off" }
        val set = SyncRunnableFolders.ids(obj, ids).toSet()
        val received =
            SyncFolders.list(obj).filter {
                // Only received folders whose id is runnable are kept.
                it.received && set.contains(it.id)
            }
        val jsonObject = obj.getJSONObject("peer")
        val key = jsonObject.getString("key")
        val list2 = received.map(::runRequestTarget)
        // Both lists follow the order of received, so entry i in each describes the same folder.
        val list3 =
            received.map {
                SyncTransport.folderRoute(context, jsonObject, it)
            }
        val batch =
            delivery.revalidate(
                claimed = list,
                loaded = snapshot,
                current =
                    SyncRemoteRunDelivery.Snapshot(
                        obj,
                        key,
                        list2,
                        list3,
                    ),
            )
        // If revalidate throws, sending is never called.
        sending()
        return SyncFolderControl.runRequest(batch.targetIds)
    }
}
