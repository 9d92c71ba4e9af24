package app.obvoto.shared.screens

/** How many text sections exist and which one is being edited. */
data class TextSectionSelection(val count: Int, val selectedIndex: Int)
