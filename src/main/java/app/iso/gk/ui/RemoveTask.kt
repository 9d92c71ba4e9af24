package app.iso.gk.ui

/** Remove a checklist task server-side. */
internal suspend fun TodoChecklistView.removeTask(id: String) {
    // Removal is by task id within the current profile and note.
    repo.removeTask(profile, note, id)
}
