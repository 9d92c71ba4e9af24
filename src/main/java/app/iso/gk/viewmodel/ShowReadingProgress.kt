/*
 * Shows folder-reading progress as a fresh State, so fields not passed here fall back to their
 * defaults.
 */
package app.iso.gk.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DuplicateFinderViewModel.showReadingProgress(count: Int) {
    // State is set on Main whatever dispatcher the caller runs on.
    withContext(Dispatchers.Main) {
        state.value = DuplicateFinderViewModel.State(
            running = true,
            options = scanOptions,
            pausing = pauseRequested,
            message = "Reading folders and subfolders\n$count media items found…",
        )
    }
}
