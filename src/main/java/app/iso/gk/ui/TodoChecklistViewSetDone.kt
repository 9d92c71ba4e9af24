/*
 * Marks a task done or not done; unknown ids are silently ignored.
 */
package app.iso.gk.ui

internal suspend fun TodoChecklistView.setDone(id: String, done: Boolean) { val task = repo.tasks(profile, note).firstOrNull { it.id == id } ?: return; repo.updateTask(profile, note, task.copy(done = done)) }
