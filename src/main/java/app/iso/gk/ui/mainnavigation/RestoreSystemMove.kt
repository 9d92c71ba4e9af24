/*
 * Restores a media move that was saved as a draft and continues it into the chosen system folder.
 * Any failure is reported to the user as a message.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import android.net.Uri
import app.iso.gk.utils.SystemMoveDraft
import app.iso.gk.utils.showMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AlbumsFragment.restoreSystemMove(
    destination: Uri?,
    context: Context?,
    id: String
) {
    try {
        // With no current picker selection, the draft is read on the IO dispatcher and used to
        // start the move.
        if (moveMediaViewModel.systemPickerSelection() == null) {
            val draft = withContext(Dispatchers.IO) {
                SystemMoveDraft.load(context!!, id)
            }
            moveMediaViewModel.startMove(draft.items, draft.copy)
        }

        // The selection is checked again because the draft may still not have produced one.
        if (moveMediaViewModel.systemPickerSelection() == null) {
            requireContext().showMessage(
                "Your selection is unavailable. Go back and select the files again."
            )
        } else {
            useSystemFolder(destination)
        }
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so the coroutine still cancels instead of showing an error.
        throw exception
    } catch (exception: Exception) {
        requireContext().showMessage(
            "Could not restore your selection. Go back and select the files again."
        )
    } finally {
        // Both the field and the stored draft are cleared on every path, including errors and
        // cancellation.
        systemMoveDraft = null
        SystemMoveDraft.clear(context!!, id)
    }
}
