package app.obvoto.shared.screens

/** A row of the music player's organize section; DELETE is labelled by the screen itself. */
enum class MusicOrganizeAction(val label: String) {
    RENAME("Rename"),
    DETAILS("Details"),
    DELETE("Delete"),
}
