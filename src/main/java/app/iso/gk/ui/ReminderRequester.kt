/*
 * Lets the editor's reminder request be passed around as a (Long) -> Unit callback.
 */
package app.iso.gk.ui

/** Forwards to [NoteEditorActivity.requestReminder]. */
internal class ReminderRequester(
    private val activity: NoteEditorActivity,
) : (Long) -> Unit {
    override fun invoke(currentAt: Long) = activity.requestReminder(currentAt)
}
