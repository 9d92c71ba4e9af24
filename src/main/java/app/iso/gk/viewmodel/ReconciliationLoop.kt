/*
 * Waits for sync activity to finish, then takes the index mutex and saves the model's current
 * media item list to the cache on the IO dispatcher.
 */
package app.iso.gk.viewmodel

import app.iso.gk.sync.SyncActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class ReconciliationLoop(
    private val model: LibraryViewModel
) {
    suspend operator fun invoke() {
        // Wait until no sync activity is running.
        while (SyncActivity.current.active) delay(2000)
        model.indexMutex.withLock {
            val current = model.allMediaItems
            // A null list means nothing is loaded, so nothing is saved.
            if (current != null) {
                withContext(Dispatchers.IO) {
                    ReconciliationItemsSave(model, current).invoke()
                }
            }
        }
    }
}
