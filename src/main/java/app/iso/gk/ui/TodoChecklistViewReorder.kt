/*
 * Saves a task order, with any pending draft task kept last.
 */
package app.iso.gk.ui

internal suspend fun TodoChecklistView.reorder(ids: List<String>) = repo.reorderTasks(profile, note, ids + listOfNotNull(draftId))
