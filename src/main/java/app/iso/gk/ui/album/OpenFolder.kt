/*
 * Suspending pass-through returning PrioritySorting.opened's result for the folder.
 */
package app.iso.gk.ui.album

import app.iso.gk.utils.PrioritySorting

internal suspend fun openFolder(folder: String): String {
    return PrioritySorting.opened(folder)
}
