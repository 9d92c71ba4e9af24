/*
 * Names the kinds of long-running work, each with a present-tense label for display.
 */
package app.obvoto.shared.controls

enum class CountOperation(val label: String) {
    MOVE("Moving"),
    COPY("Copying"),
    SYNC("Syncing"),
    DELETE("Deleting"),
    SHARE("Sharing"),
    ORGANIZE("Organizing"),
    SCAN("Scanning"),
    CLEANUP("Checking folders"),
    BACKUP("Backing up"),
    RESTORE("Restoring"),
    PHOTO_EDIT("Editing photo"),
    VIDEO_EDIT("Editing video");

    companion object {
        /**
         * Maps a move flag to its operation: true gives MOVE and false gives COPY.
         */
        fun transfer(move: Boolean): CountOperation = if (move) MOVE else COPY
    }
}
