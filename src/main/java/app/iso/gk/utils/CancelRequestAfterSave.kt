/*
 * Cancels a request after reading its checkpoint on the IO dispatcher.
 */
package app.iso.gk.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun DuplicateScanSession.Request.cancelAfterSave() {
    preparingInput = true
    val saved=withContext(Dispatchers.IO){
        DuplicateScanCheckpoint.load(model.checkpointFile)
    }
    preparingInput = false
    // A null checkpoint or candidate list becomes an empty list.
    DuplicateScanSession.cancelRequestFinish(this,saved?.candidates.orEmpty())
}
