/*
 * Filters browser rows by search text and letter set through the shared header filter, passing
 * type 0.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.FilesHeaderEntries

internal suspend fun matchedEntries(
    rows: List<FileBrowser.Entry>,
    text: String,
    letters: Set<String>,
): List<FileBrowser.Entry> = FilesHeaderEntries.filter(rows, text, letters, 0)
