/*
 * Names the operations that can show dialogs, and builds a settings key for each operation and
 * stage plus a started title for each operation. The companion picks an operation from a boolean
 * flag and parses a shown dialog title back into an operation and stage.
 */
package app.obvoto.shared.controls

enum class DialogPlugin(val label: String) {
    SYNC("Sync"),
    SHARE("Quick Share"),
    MOVE("Move"),
    COPY("Copy"),
    DELETE("Delete"),
    SCAN("Duplicate scan"),
    AUTOMATION("Automation"),
    ORGANIZE("Auto-organize"),
    PHOTO_EDIT("Photo editing"),
    VIDEO_EDIT("Video editing"),
    CLEANUP("Empty folder cleanup"),
    BACKUP("Backup"),
    RESTORE("Restore");

    /**
     * For example, MOVE with PROGRESS gives settings.dialogs.move.progress. Keys come from the
     * enum names, so renaming a constant changes its key.
     */
    fun key(stage: DialogStage) = "settings.dialogs.${name.lowercase()}.${stage.name.lowercase()}"
    fun startedTitle() = "$label started"

    /**
     * receipt first matches titles of the form label plus started, such as Quick Share started,
     * and returns START for them. Other titles go through a fixed list of completion texts,
     * several for some operations, and return COMPLETE. PROGRESS is never returned.
     */
    companion object {
        fun scan(automated: Boolean) = if (automated) AUTOMATION else SCAN
        fun transfer(move: Boolean) = if (move) MOVE else COPY

        // Maps a dialog title back to the plugin and stage it belongs to, or null if unknown.
        fun receipt(title: String): Pair<DialogPlugin, DialogStage>? =
            entries.firstOrNull { title == it.startedTitle() }?.let { it to DialogStage.START }
                ?: when (title) {
                    "Auto Organize complete", "Auto-organize complete" -> ORGANIZE
                    "Automation complete" -> AUTOMATION
                    "Backup complete" -> BACKUP
                    "Restore complete" -> RESTORE
                    "Move complete" -> MOVE
                    "Copy complete" -> COPY
                    "Delete complete", "Deletion complete" -> DELETE
                    "Photo edit complete", "Photo saved as a copy" -> PHOTO_EDIT
                    "Video edit complete", "Video saved as a copy", "GIF saved as a copy" -> VIDEO_EDIT
                    "Cleanup complete", "Empty folder scan complete", "Folder cleanup complete" -> CLEANUP
                    "Scan complete", "Duplicate scan complete" -> SCAN
                    "Sync complete" -> SYNC
                    "Quick Share received", "Quick Share complete" -> SHARE
                    else -> null
                }?.let { it to DialogStage.COMPLETE }
    }
}

/** The moments of an operation at which a dialog may be shown. */
enum class DialogStage(val label: String) {
    START("When it starts"),
    PROGRESS("While it runs"),
    COMPLETE("When it completes"),
}
