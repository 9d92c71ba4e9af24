package app.iso.gk.ui.mainnavigation

import app.iso.gk.notes.NoteAttachment

/**
 * Unlike selectedUris, duplicates are kept and there is no cap; null attachments dropped.
 */
internal fun MusicAlbumsFragment.selectedAttachments(): List<NoteAttachment> = selectedAlbums()
    .flatMap { it.mediaItems }
    .mapNotNull { NoteAttachment.media(it) }
