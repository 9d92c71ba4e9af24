/*
 * Turns a request JSONObject into its review key through folderReviewKey, so the mapping can be
 * passed around as a function value.
 */
package app.iso.gk.ui.offcanvas

import app.obvoto.shared.screens.SyncRequestReviewKey
import org.json.JSONObject

internal object FolderReviewKeyMapper : (JSONObject) -> SyncRequestReviewKey? {
    override fun invoke(request: JSONObject): SyncRequestReviewKey? = request.folderReviewKey()
}
