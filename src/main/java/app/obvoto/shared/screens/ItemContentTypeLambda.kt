/*
 * Maps a list index to the content type of the item at that index.
 */
package app.obvoto.shared.screens

private class ItemContentTypeLambda(
    private val contentType: (Reorderable) -> Any?,
    private val items: List<Reorderable>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
