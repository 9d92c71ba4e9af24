/*
 * Turns chosen path strings into note attachments by resolving them against the storage root paths
 * and converting each resulting file.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import app.iso.gk.notes.NoteAttachment
import app.iso.gk.utils.FileBrowser

internal suspend fun chosenAttachments(
    chosen: List<String>,
    context: Context,
): List<NoteAttachment> =
    FileBrowser.selected(chosen, FileBrowser.roots(context).map { it.path })
        .map { file ->
            when {
                // Directories become folder attachments, and any file whose media lookup gives
                // null aborts the call with an IllegalStateException.
                file.isDirectory -> NoteAttachment.folder(file.path)
                else ->
                    NoteAttachment.media(FileBrowser.media(context, file))
                        ?: error("File unavailable")
            }
        }
