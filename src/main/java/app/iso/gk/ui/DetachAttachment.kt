package app.iso.gk.ui

import app.iso.gk.notes.NoteAttachment

/** Detach a single attachment from the task [taskId] through [repo]. */
internal suspend fun TodoChecklistView.detachAttachment(taskId: String, attachment: NoteAttachment) {
    // Keyed by profile, task id and attachment id only; note isn't passed.
    repo.detach(profile, taskId, attachment.id)
}
