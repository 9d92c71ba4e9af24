package app.obvoto.shared.screens

/** A paired device a tool can sync with. */
data class ToolSyncTarget(val id: String, val label: String)
