/*
 * Saves or clears a note's reminder from the editor: due 0 clears it, while a future time stores
 * and schedules it. The outcome or error message is shown in the status text.
 */
package app.iso.gk.ui

import app.iso.gk.notes.TodoReminder
import app.iso.gk.notes.TodoReminders

internal suspend fun NoteEditorActivity.runSaveReminder(due: Long) {
    runCatching {
        // A non-zero time that is not in the future throws here, and its message reaches the
        // status text.
        require(due == 0L ||due > System.currentTimeMillis()) { "Choose a future time" }
        repo.setReminder(profileId, noteId, due.takeIf { it > 0 })
        if (due > 0) TodoReminders.schedule(
            this,
            TodoReminder(profileId, noteId, due)
        )
        else TodoReminders.cancel(this, profileId, noteId)
    }.onSuccess { status.text = if (due > 0) "Reminder saved" else "Reminder removed" }
        .onFailure { status.text = it.message ?: "Could not update reminder" }
}
