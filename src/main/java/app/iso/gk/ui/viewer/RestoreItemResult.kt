/*
 * Restores one item from the recycle bin and returns any thrown exception as a failed Result
 * instead of throwing it.
 */
package app.iso.gk.ui.viewer

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.restoreFromRecycleBin

class RestoreItemResult(
    private val fragment: PaneMediaViewerFragment,
    private val item: MediaItemObj,
) {
    operator fun invoke(): Result<Boolean> {
        return runCatching {
            restoreFromRecycleBin(fragment.requireContext(), item)
        }
    }
}
