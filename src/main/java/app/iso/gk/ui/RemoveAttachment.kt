/*
 * Unlinks an attachment from this note; the list reloads only if the repository call succeeds.
 */
package app.iso.gk.ui

import app.iso.gk.notes.NoteAttachment

internal suspend fun NoteEditorActivity.removeAttachment(attachment: NoteAttachment) {
    runCatching {
        repo.detach(profileId, noteId, attachment.id)
    }.onSuccess { refreshAttachments() }
        .onFailure { status.text = "Could not remove attachment link" }
}
