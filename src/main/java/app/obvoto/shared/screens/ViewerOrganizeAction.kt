package app.obvoto.shared.screens

/** A row of the viewer's organize section. */
enum class ViewerOrganizeAction { RENAME, DETAILS, SELECT, HIDE_CONTROLS, DELETE }
