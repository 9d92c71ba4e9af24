/*
 * Wraps a fragment and, when run is suspended, calls updateFolderFit with true.
 */
package app.iso.gk.ui.mainnavigation

private class FolderFitUpdate(private val fragment: FilesFragment) {
    suspend fun run() {
        fragment.updateFolderFit(true)
    }
}
