package app.iso.gk.ui

/** Mirror the shared model state into the inputs without echoing our own edits back. */
internal class StateCollector(
    private val activity: NoteEditorActivity,
) {
    suspend fun run() {
        // Suspends for as long as the calling scope stays active, rendering every state.
        activity.model.state.collect(StateRenderer(activity))
    }
}
