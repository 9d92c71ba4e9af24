package app.iso.gk.ui

import app.iso.gk.notes.TodoItem

// Creates the draft task when there is none yet, saves the draft text into it and passes its id on.
internal suspend fun TodoChecklistView.saveDraft(action: (String) -> Unit) { val text = draft.text.trim().toString().ifBlank { "New task" }; val id = draftId ?: repo.addTask(profile, note, text).also { draftId = it }; repo.updateTask(profile, note, TodoItem(id, text)); action(id) }
