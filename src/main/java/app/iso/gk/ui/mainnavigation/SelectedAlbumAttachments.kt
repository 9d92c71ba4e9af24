/*
 * Turns the selected albums into note attachments and drops any album that yields none.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.notes.NoteAttachment

internal fun AlbumsFragment.selectedAlbumAttachments(): List<NoteAttachment> =
    selectedAlbums().mapNotNull { NoteAttachment.album(it) }
