package app.iso.gk.sync

import app.iso.gk.billing.ProAccess
import org.json.JSONObject

/** Plan limits for synced devices and folder pairs. */
internal object SyncLimits {
    fun deviceLimit(pro: Boolean) = SyncDeviceCapacity.limit(if (pro) 1 else 0)

    private fun seats() = ProAccess.verifiedSeatCount.coerceAtLeast(if (DeviceSync.accessAllowed) 1 else 0)

    fun currentDeviceLimit() = SyncDeviceCapacity.limit(seats())

    /** Throw before a pairing that would exceed the plan's device limit. */
    fun requireDevice(cfg: JSONObject) {
        SyncDeviceCapacity.requireSlot(SyncPeers.ids(cfg).size, seats())
    }

    /** Throw before adding a folder pair the plan doesn't allow.
     *  Non-Pro is limited to one sync pair total. */
    fun requireFolder(cfg: JSONObject, pro: Boolean) {
        if (pro) return
        val existing = if (SyncPeers.ids(cfg).isEmpty()) SyncFolders.list(cfg).size
        else SyncPeers.views(cfg).sumOf { SyncFolders.list(it).size }
        if (existing != 0) throw IllegalStateException("Free sync supports one folder pair total. Upgrade to Pro to add more.")
    }

    /** Whether the setup fits the plan: without Pro, at most one peer and one folder pair. */
    fun canRun(cfg: JSONObject, pro: Boolean): Boolean {
        if (pro) return true
        return SyncPeers.ids(cfg).size <= 1 && SyncPeers.views(cfg).sumOf { SyncFolders.list(it).size } <= 1
    }
}
