/*
 * Maps an index to the content type of that list item.
 */
package app.iso.gk.ui

internal class ContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
