/*
 * Records folder removals in the config JSON, whether started locally or announced by the selected
 * peer. A local removal marks the received folder's request or the owned folder's offer as
 * removed, then drops the folder from the list. An incoming removal deletes the matching received
 * folder and marks its request the same way.
 */
package app.iso.gk.sync

import org.json.JSONObject

internal object SyncFolderRemoval {
  fun remove(cfg: JSONObject, id: String): Boolean {
    // For an unknown id, nothing is written and false is returned.
    val entry = SyncFolders.list(cfg).firstOrNull { it.id == id } ?: return false
    if (entry.received) {
      if (entry.remoteId.isNotBlank()) {
        val requests = cfg.optJSONObject("folderRequests") ?: JSONObject().also { cfg.put("folderRequests", it) }
        val previous = requests.optJSONObject(entry.remoteId) ?: JSONObject().put("id", entry.remoteId).put("pair", SyncPeers.selected(cfg))
        requests.put(entry.remoteId, previous.put("status", "removed").put("destination", entry.id))
      }
    } else {
      val offers = cfg.optJSONObject("folderOffers") ?: JSONObject().also { cfg.put("folderOffers", it) }
      val previous = offers.optJSONObject(id)
      offers.put(id, (previous ?: JSONObject().put("id", id).put("pair", SyncPeers.selected(cfg))).put("status", "removed").put("auto", false).put("acceptanceNoticePending", false))
    }
    SyncFolders.write(cfg, SyncFolders.list(cfg).filterNot { it.id == id })
    return true
  }

  fun receive(cfg: JSONObject, offer: JSONObject): Boolean {
    if (offer.optString("status") != "removed" || offer.optString("pair") != SyncPeers.selected(cfg)) return false
    val remoteId = offer.optString("id")
    val received = SyncFolders.list(cfg).firstOrNull { it.received && it.remoteId == remoteId }
    val requests = cfg.optJSONObject("folderRequests") ?: JSONObject().also { cfg.put("folderRequests", it) }
    val existing = requests.optJSONObject(remoteId)
    // A change is reported only when a folder was deleted or a pending request turns to removed,
    // so a repeated notice returns false.
    val changed = received != null || (existing != null && existing.optString("status") != "removed")
    received?.let { remove(cfg, it.id) }
    // The request is read again after remove, because remove may already have created it with a
    // destination.
    val previous = requests.optJSONObject(remoteId) ?: JSONObject().put("id", remoteId).put("pair", SyncPeers.selected(cfg))
    requests.put(remoteId, previous.put("status", "removed"))
    return changed
  }
}
