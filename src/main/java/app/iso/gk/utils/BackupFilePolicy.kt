/*
 * Decides which entry names a backup may contain, and requires that a declared size is not
 * negative.
 */
package app.iso.gk.utils

/** Allowlist of backup entry names; content-addressed assets are matched by pattern. */
internal object BackupFilePolicy {
    val entries = setOf(
        "manifest.json", "preferences.json", "favorites.jsonl", "collections.json",
        "media.jsonl", "scans.jsonl", "duplicate-activity.jsonl", "fingerprints.jsonl",
        "tools-note.jsonl", "tools-todo.jsonl", "tools-voice.jsonl"
    )

    /**
     * For example, "assets/" followed by exactly 64 lowercase hex characters passes, while
     * uppercase hex or 63 characters fails; a size of 0 is accepted.
     */
    fun validate(name: String, bytes: Long) {
        require(name in entries || name.matches(Regex("assets/[0-9a-f]{64}"))) {
            "Unrecognized backup entry"
        }
        require(bytes >= 0) { "Invalid backup size" }
    }
}
