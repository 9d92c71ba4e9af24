/*
 * Runs the view model's scanForDuplicates on the DuplicateScanExecution dispatcher and hands its
 * result pair back to a suspending caller.
 */
package app.iso.gk.viewmodel

import android.net.Uri
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.DuplicateScanExecution
import kotlinx.coroutines.withContext

internal class DuplicateScanTask(
    private val viewModel: DuplicateFinderViewModel,
    private val trees: List<Uri>,
    private val items: List<MediaItemObj>,
    private val restoredState: DuplicateFinderViewModel.State
) {
    suspend operator fun invoke(): Pair<List<List<DuplicateFinderViewModel.Entry>>, Int> {
        // withContext suspends the caller until the scan finishes on that dispatcher, then returns
        // the scan's result unchanged.
        return withContext(DuplicateScanExecution.dispatcher) {
            // with(viewModel) lets scanForDuplicates be called on the stored view model instance.
            with(viewModel) {
                scanForDuplicates(trees, items, restoredState)
            }
        }
    }
}
