/*
 * Exposes the JSONObject folderReviewKey extension both as a singleton function object and as a
 * function reference typed with a non-null result.
 */
package app.iso.gk.ui.offcanvas

import app.obvoto.shared.screens.SyncRequestReviewKey
import org.json.JSONObject

internal object CurrentFolderReviewKey : (JSONObject) -> SyncRequestReviewKey? {
    override fun invoke(request: JSONObject): SyncRequestReviewKey? = request.folderReviewKey()
}

internal val currentFolderReviewKey: (JSONObject) -> SyncRequestReviewKey = JSONObject::folderReviewKey
