package app.iso.gk.ui

/** Append a stored attachment URL on its own line of a checklist item's text: sets the item text to
 *  `"<task text>\n<url>"`. No-op if the item id isn't found. */
internal suspend fun TodoChecklistView.appendAttachmentUrl(taskId: String, url: String) {
    // Matches on id; if ids repeat, the first task in repo order gets the URL.
    val item = repo.tasks(profile, note).firstOrNull { it.id == taskId } ?: return
    // Existing text is kept; an empty text gives a leading newline before the URL.
    repo.updateTask(profile, note, item.copy(text = item.text + "\n" + url))
}
