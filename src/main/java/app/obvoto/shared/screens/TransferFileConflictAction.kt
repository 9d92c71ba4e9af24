package app.obvoto.shared.screens

/** An answer to a file name conflict, offered in this order. */
enum class TransferFileConflictAction(val label: String) {
    OVERWRITE("Overwrite"),
    NEWER("Overwrite if newer"),
    RENAME("Keep both"),
    SKIP("Skip"),
    CANCEL("Cancel"),
}
