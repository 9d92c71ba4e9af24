/*
 * Opens the attachment picker for the note or a task's attachment note, after access checks.
 */
package app.iso.gk.ui

import app.iso.gk.ui.edit.EditorMediaPicker
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity

internal suspend fun NoteEditorActivity.chooseAttachments(task: String?, mediaType: Int, libraryMode: Boolean) {
    // Any thrown failure, including the repository lookup, only shows a status message.
    runCatching {
        val attachmentNoteId =
            if (task == null) noteId else repo.taskAttachmentNote(profileId, noteId, task)
        // The tag check keeps a second picker from opening while one is already shown.
        if (!leaving && ProfileSecurity.authorized(this, profileId) &&
            GalleryProfiles.active(this).id == profileId &&
            supportFragmentManager.findFragmentByTag("note-attachments") == null) {
            attachmentTarget = attachmentNoteId
            EditorMediaPicker.forNotes(mediaType = mediaType, libraryMode = libraryMode)
                .show(supportFragmentManager, "note-attachments")
        }
    }.onFailure { status.text = "Could not open attachments for this task" }
}
