/*
 * Saves the draft text as a new task, or into the pending draft task, then clears the draft.
 */
package app.iso.gk.ui

import app.iso.gk.notes.TodoItem

/**
 * The finally block resets adding even if the repository call throws.
 */
internal suspend fun TodoChecklistView.addTask(value: String) { try { val id = draftId; if (id == null) repo.addTask(profile, note, value) else repo.updateTask(profile, note, TodoItem(id, value)); draftId = null; draft.text = ""; draft.error = null } finally { adding = false } }
