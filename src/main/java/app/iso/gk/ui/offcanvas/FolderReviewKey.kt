package app.iso.gk.ui.offcanvas

import app.iso.gk.sync.SyncFolderRequests
import app.obvoto.shared.screens.SyncRequestReviewKey
import org.json.JSONObject

/**
 * The key a pending folder request is reviewed under: its pair and id, with the consent version
 * as revision, so a changed policy asks again while the same request is not shown twice.
 */
internal fun JSONObject.folderReviewKey(): SyncRequestReviewKey =
    SyncRequestReviewKey(optString("pair"), optString("id"), SyncFolderRequests.consentVersion(this))
