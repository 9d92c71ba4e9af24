package app.iso.gk.ui

import app.iso.gk.notes.NoteAttachment
import app.iso.gk.notes.TodoItem

/**
 * One task together with its note attachments.
 */
data class TaskPresentation(
    val task: TodoItem,
    val attachments: List<NoteAttachment>,
)
