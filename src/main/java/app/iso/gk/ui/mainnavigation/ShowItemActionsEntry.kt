/*
 * A callback that holds only the fragment and passes each FileBrowser.Entry to
 * FilesFragment.showItemActions.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.utils.FileBrowser

internal class ShowItemActionsEntry(private val fragment: FilesFragment) : (FileBrowser.Entry) -> Unit {
    override fun invoke(entry: FileBrowser.Entry) = fragment.showItemActions(entry)
}
