package app.iso.gk.ui

import app.iso.gk.notes.TodoReminders

internal suspend fun NoteEditorActivity.deleteNote() {
    val result = model.delete()
    // Reset on both outcomes.
    leaving = false
    if (result.isSuccess) {
        if (todo) TodoReminders.cancel(this, profileId, noteId)
        finish()
    } else {
        titleInput.isEnabled = true
        bodyInput.isEnabled = true
        setDeleteEnabled(true)
        status.text = "Could not delete note. Please try again."
    }
}
