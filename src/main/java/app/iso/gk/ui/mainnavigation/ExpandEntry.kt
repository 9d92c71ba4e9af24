/*
 * Adapts FilesFragment.expand into a callback that passes each FileBrowser.Entry straight through.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.utils.FileBrowser

internal class ExpandEntry(private val fragment: FilesFragment) : (FileBrowser.Entry) -> Unit {
    override fun invoke(entry: FileBrowser.Entry) {
        fragment.expand(entry)
    }
}
