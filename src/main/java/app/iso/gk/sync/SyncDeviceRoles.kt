package app.iso.gk.sync

import org.json.JSONObject

/** Role labels for the local device or a peer. */
object SyncDeviceRoles {
    fun roles(cfg: JSONObject, local: Boolean): List<String> {
        // Roles come from each folder's received flag plus the local cloud setting.
        val received = SyncFolders.list(cfg).map { it.received }
        return SyncRoleLabels.roles(received, SyncPeers.localCloud(cfg), local)
    }

    fun suffix(cfg: JSONObject, local: Boolean): String =
        SyncRoleLabels.suffix(roles(cfg, local))
}
