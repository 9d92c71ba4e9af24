package app.iso.gk.ui.offcanvas

import app.obvoto.shared.screens.SyncRequestReviewKey
import org.json.JSONObject

/**
 * A function value that delegates each call to folderReviewKey.
 */
internal val currentFolderReviewKey: (JSONObject) -> SyncRequestReviewKey = ::folderReviewKey
