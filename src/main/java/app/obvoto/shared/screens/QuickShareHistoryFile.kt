package app.obvoto.shared.screens

import app.obvoto.shared.controls.QuickShareFileState

/** A file of a Quick Share history entry: its transfer state, local path and preview image path. */
data class QuickShareHistoryFile(val state: QuickShareFileState, val path: String, val preview: String)
