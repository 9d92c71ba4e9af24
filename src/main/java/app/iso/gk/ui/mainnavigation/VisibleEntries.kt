/*
 * Filters matched entries by type alone and, when destination is set, keeps only directories.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.FilesHeaderEntries

internal suspend fun visibleEntries(
    matched: List<FileBrowser.Entry>,
    type: Int,
    destination: Boolean,
): List<FileBrowser.Entry> =
    FilesHeaderEntries.filter(matched, "", emptySet(), type)
        .filter { !destination || it.directory }
