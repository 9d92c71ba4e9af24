/*
 * Maps selected paths to note attachments: folder attachments for directories and media
 * attachments otherwise.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import app.iso.gk.notes.NoteAttachment
import app.iso.gk.utils.FileBrowser

internal suspend fun Context.attachmentsFor(paths: List<String>): List<NoteAttachment> {
    return selectedSources(paths).map { file ->
        when {
            // If NoteAttachment.media returns null, error throws IllegalStateException and the
            // whole list fails.
            file.isDirectory -> NoteAttachment.folder(file.path)
            else -> NoteAttachment.media(FileBrowser.media(this, file))
                ?: error("File unavailable")
        }
    }
}
