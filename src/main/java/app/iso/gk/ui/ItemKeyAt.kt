/*
 * Gives the key of the item at a list index.
 */
package app.iso.gk.ui

private class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any = key(items[index])
}
