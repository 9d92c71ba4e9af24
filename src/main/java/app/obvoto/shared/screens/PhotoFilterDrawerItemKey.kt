/*
 * Builds each lazy-list item key by passing the index and its label to key.
 */
package app.obvoto.shared.screens

class PhotoFilterDrawerItemKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
