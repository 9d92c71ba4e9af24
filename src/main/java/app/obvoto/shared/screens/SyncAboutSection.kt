package app.obvoto.shared.screens

/** The expandable sections of the Device Sync About tab, listed in this order. */
enum class SyncAboutSection(val title: String) {
    GUIDE("How Device Sync works"),
    ASSISTED_SETUP("Assisted setup"),
}
