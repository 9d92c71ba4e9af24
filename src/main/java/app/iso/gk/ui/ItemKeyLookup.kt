/*
 * Maps an index to the key of that list item.
 */
package app.iso.gk.ui

internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any?{
    override fun invoke(index: Int): Any = key(items[index])
}
