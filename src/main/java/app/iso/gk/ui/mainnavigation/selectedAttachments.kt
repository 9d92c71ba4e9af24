/*
 * Builds note attachments from the current selection of a files fragment or an albums fragment.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.notes.NoteAttachment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Convert selected paths into note attachments on the IO dispatcher. */
internal suspend fun FilesFragment.selectedAttachments(): List<NoteAttachment> {
    val paths = selection.keys.toList()
    // Paths and the context are read before the switch to IO, and requireContext throws if the
    // fragment is detached.
    val context = requireContext().applicationContext
    return withContext(Dispatchers.IO) {
        context.attachmentsFor(paths)
    }
}

/**
 * Items with no media attachment are dropped.
 */
internal fun MusicAlbumsFragment.selectedAttachments(): List<NoteAttachment> = selectedAlbums()
    .flatMap { it.mediaItems }
    .mapNotNull { NoteAttachment.media(it) }
