package app.obvoto.shared.screens

/** A tile of the viewer's quick actions row; the name is the tile id. */
enum class ViewerQuickAction(val label: String) {
    RESTORE("Restore"),
    SHARE("Share"),
    COPY("Copy"),
    FAVORITE("Favorite"),
    EDIT("Edit"),
    MOVE("Move"),
}
