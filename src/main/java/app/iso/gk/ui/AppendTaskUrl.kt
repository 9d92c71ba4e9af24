package app.iso.gk.ui

/** Append an attachment URL line to the existing task [id]'s text (on its own line). If the task isn't found
 *  it does nothing. */
internal suspend fun TodoChecklistView.appendTaskUrl(id: String, url: String) {
    // Searches the full task list; the first match wins if ids repeat.
    val item = repo.tasks(profile, note).firstOrNull { it.id == id } ?: return
    repo.updateTask(profile, note, item.copy(text = item.text + "\n" + url))
}
