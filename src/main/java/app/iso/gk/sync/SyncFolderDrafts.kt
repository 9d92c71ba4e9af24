/*
 * Creates and saves folder pair drafts against a JSON config. create adds the path to a copy of
 * the config and returns the new Folder, leaving cfg untouched. save validates the draft and
 * rejects it if its id or its path's id already exists. It then appends the draft to the stored
 * folder list and records a pending offer under "folderOffers", changing cfg in place.
 */
package app.iso.gk.sync

import java.io.File
import java.util.UUID
import org.json.JSONObject

/** Creates folder drafts on a copy of the config, so creating one saves nothing. */
object SyncFolderDrafts {
    fun create(cfg: JSONObject, path: String): SyncFolders.Folder {
        val scratch = JSONObject(cfg.toString())
        val id = SyncFolders.add(scratch, path)
        return SyncFolders.list(scratch).first { it.id == id }
    }

    fun save(cfg: JSONObject, draft: SyncFolders.Folder) {
        draft.scheduleHours?.let {
            require(it in 0..24) { "Choose 0 to 24 hours" }
        }
        check(!draft.received) { "The Cloud device manages shared folders" }
        require(draft.name.trim().isNotBlank()) { "Enter a folder pair name" }
        require(SyncPlan.Mode.entries.any { it.name == draft.mode }) { "Choose a supported sync method" }
        require(SyncConnectionChoices.allowsFolderOverride(draft.connection)) { "Choose a supported connection" }
        val existing = SyncFolders.list(cfg)
        check(existing.none { it.id == draft.id }) { "This folder pair already exists" }
        val scratch = JSONObject(cfg.toString())
        // Adding the path to a throwaway copy yields the id that add would give it; if that id is
        // already in cfg, the path already belongs to a saved pair.
        val conflictId = SyncFolders.add(scratch, draft.path)
        check(existing.none { it.id == conflictId }) { "This folder pair already exists" }
        SyncFolders.write(cfg, existing + draft.copy(remoteId = "", displayName = draft.name.trim()))
        val offers = cfg.optJSONObject("folderOffers") ?: JSONObject()
        val defaultFolder = draft.path.endsWith("/obvoTo/obvoTo Sync") && File(draft.path).canonicalFile ==
            SyncFolderRequests.defaultFolder().canonicalFile
        offers.put(
            draft.id,
            JSONObject()
                .put("id", draft.id)
                .put("name", draft.name.trim())
                .put("pair", SyncPeers.selected(cfg))
                .put("default", defaultFolder)
                .put("auto", draft.enabled)
                .put("tool", draft.tool)
                .put("status", "pending")
                .put("revision", UUID.randomUUID().toString())
                .apply { if (draft.remoteId.isNotBlank()) put("requestedDestination", draft.remoteId) }
        )
        cfg.put("folderOffers", offers)
    }
}
