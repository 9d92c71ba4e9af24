package app.obvoto.shared.screens

/** Whether the text editor's undo and redo steps are available. */
data class TextEditorHistory(val canUndo: Boolean, val canRedo: Boolean)
