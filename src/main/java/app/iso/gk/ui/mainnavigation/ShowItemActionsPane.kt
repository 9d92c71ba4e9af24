package app.iso.gk.ui.mainnavigation

import app.iso.gk.notes.NotesSelection
import app.iso.gk.utils.showMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Builds note attachments from the chosen items, then opens the note selection. */
internal class ShowItemActionsPane(
    private val fragment: FilesFragment,
    private val chosen: List<String>,
) {
    /** Converts the chosen items on the IO dispatcher before handing them to the note selection. */
    suspend fun run() {
        // Cancellation is rethrown so the calling coroutine still stops; every other exception
        // turns into a message.
        try {
            val context = fragment.requireContext().applicationContext
            val attachments = withContext(Dispatchers.IO) { chosenAttachments(chosen, context) }
            NotesSelection.create(
                fragment = fragment,
                items = attachments,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // If the fragment is detached by now, context is null and no message is shown.
            fragment.context?.let { it.showMessage(e.message ?: "Could not create note") }
        }
    }
}
