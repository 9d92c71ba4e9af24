/*
 * Writes each emitted editor state into the activity's title and body fields, list heading, delete
 * control, link rendering and status text. Inputs stay disabled while no note is loaded or the
 * editor is leaving.
 */
package app.iso.gk.ui

import app.iso.gk.notes.NoteEditorModel

import kotlinx.coroutines.flow.FlowCollector

/** Mirror the shared model state into the inputs without echoing our own edits back. */
internal class StateRenderer(
    private val activity: NoteEditorActivity,
) : FlowCollector<NoteEditorModel.State> {
    override suspend fun emit(value: NoteEditorModel.State) {
        with(activity) {
        // The rendering flag is true for the whole update, so other code can tell these writes
        // from typing. setText is skipped when the text already matches.
        rendering = true
        value.note?.let { note ->
            if (titleInput.text.toString() != note.title) titleInput.setText(note.title)
            if (bodyInput.text.toString() != note.body) bodyInput.setText(note.body)
        }
        // A blank title shows "Untitled list", and no note yet shows "Loading…".
        listHeading?.text = value.note?.title?.ifBlank { "Untitled list" } ?: "Loading…"
        titleInput.isEnabled = value.note != null && !leaving
        bodyInput.isEnabled = value.note != null && !leaving
        setDeleteEnabled(value.note != null && !leaving)
        links.render(bodyInput.text.toString())
        status.text = value.message
        rendering = false
        }
    }
}
