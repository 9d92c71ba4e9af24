/*
 * Resolves a files fragment's selected paths into media items through SelectionMediaFiles.files.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.SelectionMediaFiles

internal suspend fun FilesFragment.selectedMediaFiles(): List<MediaItemObj> {
    val context = requireContext().applicationContext
    return SelectionMediaFiles.files(context, selection.keys.toList(), 5_000)
}
