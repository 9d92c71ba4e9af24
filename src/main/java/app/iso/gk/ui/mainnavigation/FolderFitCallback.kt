/*
 * Forwards each Boolean it receives to FilesFragment.updateFolderFit as a callback.
 */
package app.iso.gk.ui.mainnavigation

internal class FolderFitCallback(private val fragment: FilesFragment) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = fragment.updateFolderFit(value)
}
