/*
 * Replaces a task's text as given; finished runs only when the id exists.
 */
package app.iso.gk.ui

internal suspend fun TodoChecklistView.setText(id: String, text: String, finished: () -> Unit) { val task = repo.tasks(profile, note).firstOrNull { it.id == id } ?: return; repo.updateTask(profile, note, task.copy(text = text)); finished() }
