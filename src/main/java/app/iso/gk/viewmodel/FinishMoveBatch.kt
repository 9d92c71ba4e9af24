/*
 * Runs batch indexing, then resets organizer and batch state, clears the media cache and refreshes
 * the library on the main dispatcher.
 */
package app.iso.gk.viewmodel

import app.iso.gk.utils.AutoOrganizeStore
import app.iso.gk.utils.MediaItemsCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MoveMediaViewModel.finishMoveBatch(library: LibraryViewModel) {
    // Indexing errors are held so that cleanup still runs, and are rethrown at the end.
    var failure: Throwable? = null
    try {
        finishBatchIndexing()
    } catch (e: Throwable) {
        failure = e
    }
    AutoOrganizeStore.recordMoved(getApplication(), manualOrganizerKeys)
    manualOrganizerKeys.clear()
    manualOrganizerRules = emptyList()
    batchIndexPaths = null
    batchMoved = null
    MediaItemsCache.clear(getApplication())
    withContext(Dispatchers.Main) { refreshLibraryOnMain(library) }
    failure?.let { throw it }
}
