/*
 * Groups file-browser entries by their parent folder path for Kotlin's Grouping operations such as
 * eachCount or fold.
 */
package app.iso.gk.adapter

import app.iso.gk.utils.FileBrowser
import kotlin.collections.Grouping

class EntryFolderGrouping(
    private val source: Iterable<FileBrowser.Entry>
) : Grouping<FileBrowser.Entry, String> {
    override fun sourceIterator() = source.iterator()
    /**
     * For "/a/b.jpg" the key is "/a"; a path with no slash gets "/".
     */
    override fun keyOf(element: FileBrowser.Entry) = element.path.substringBeforeLast('/', "/")
}
