package app.obvoto.shared.screens

/** A pane of a starred split. */
enum class StarredSplitSide(val label: String) {
    Left("Left"),
    Right("Right"),
}
