package app.iso.gk.ui

import app.iso.gk.notes.TodoReminders

/** Clear the current status-based reminder: drop the stored reminder, then cancel its alarm. */
internal suspend fun TodoChecklistView.cancelStatusReminder() {
    // The stored reminder is cleared first; if this throws, the alarm stays scheduled.
    repo.setReminder(profile, note, null)
    TodoReminders.cancel(host, profile, note)
}
