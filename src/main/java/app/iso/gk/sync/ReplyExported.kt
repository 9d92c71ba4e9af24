package app.iso.gk.sync

import org.json.JSONArray
import org.json.JSONObject

/** Reply building: bound reference to [SyncFolders]'s `exported`, listing a peer's exported folders. */
internal class ReplyExported : kotlin.Function1<JSONObject, JSONArray> {
    /**
     * Holds no state; the object goes straight to SyncFolders.exported.
     */
    override fun invoke(cfg: JSONObject) =
        SyncFolders.exported(cfg)
}
