/*
 * Maps a list index to its entry's content type via contentType(items[index]).
 */
package app.iso.gk.sync

internal class ItemContentTypeLambda3(
    private val contentType: (ViewingEntry) -> Any?,
    private val items: List<ViewingEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
