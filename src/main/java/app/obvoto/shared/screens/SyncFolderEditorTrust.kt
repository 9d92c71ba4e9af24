package app.obvoto.shared.screens

import androidx.compose.ui.text.TextStyle

/** The "auto-approve edits from Cloud device" switch of the folder editor. */
class SyncFolderEditorTrust(
    val checked: Boolean,
    val labelStyle: TextStyle,
    val onCheckedChange: (Boolean) -> Unit,
)
