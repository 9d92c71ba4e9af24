/*
 * A callback that hands each FileBrowser.Entry it receives to FilesFragment.open.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.utils.FileBrowser

internal class OpenEntry(private val fragment: FilesFragment) : (FileBrowser.Entry) -> Unit {
    override fun invoke(entry: FileBrowser.Entry) = fragment.open(entry)
}
