/*
 * Renames a task; the text is trimmed, and blank input becomes "New task".
 */
package app.iso.gk.ui

import app.iso.gk.notes.TodoItem

internal suspend fun TodoChecklistView.editTask(id: String, value: String) { val text = value.trim().ifBlank { "New task" }; repo.updateTask(profile, note, TodoItem(id, text)) }
