/*
 * Appends an edit to an undo history and first drops any entries after the current one, so the new
 * edit replaces the redo branch.
 */
package app.iso.gk.utils

fun appendEditHistory(history: MutableList<String>, current: String?, next: String) {
    // For example, [A, B, C] with current B and next D becomes [A, B, D]. If current is null or
    // not in the list, nothing is trimmed.
    val branch = history.indexOf(current)
    if (branch >= 0) {
        while (history.size > branch + 1) {
            history.removeAt(history.lastIndex)
        }
    }
    // A repeat of the last entry is not added, so [A, B, C] with current B and next B becomes [A,
    // B].
    if (history.lastOrNull() != next) {
        history.add(next)
    }
}
