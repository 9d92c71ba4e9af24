/*
 * Exception handler for the scan coroutine that turns every failure into a new view-model state;
 * quota and parking exceptions also clear the job reference.
 */
package app.iso.gk.viewmodel

import android.util.Log
import app.iso.gk.utils.DuplicateFolderSource
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

 class ScanExceptionHandler(
    key: kotlinx.coroutines.CoroutineExceptionHandler.Key,
    private val model: DuplicateFinderViewModel,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Quota exhaustion resets the state to only the exception's message.
        if (exception is DuplicateFinderViewModel.QuotaExceeded) {
            model.job = null
            model.state.value = DuplicateFinderViewModel.State(
                message = exception.message.orEmpty(),
            )
            return
        }
        // A parked scan turns checkpoint resumption on, drops the in-memory media and keeps, and
        // shows the paused state carried by the exception.
        if (exception is DuplicateFinderViewModel.ScanParked) {
            model.job = null
            model.resumeFromCheckpoint = true
            model.scannedMedia = emptyList()
            model.keeps.clear()
            model.state.value = exception.pausedState
            return
        }
        // Any other exception is logged and gets a fresh State; only FolderUnavailable shows its
        // own message, anything else a generic access notice.
        model.debug("scan.error", error = exception)
        Log.e("DuplicateScan", "Scan worker failed", exception)
        model.state.value = DuplicateFinderViewModel.State(
            message = if (exception is DuplicateFolderSource.FolderUnavailable) {
                exception.message.orEmpty()
            } else {
                "Scan stopped because a folder or video could not be read. Check access and try again."
            },
        )
    }
}
