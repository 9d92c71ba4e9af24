/*
 * Maps a list index to the key of the item there.
 */
package app.obvoto.shared.screens

private class ItemKeyLambda(
    private val key: (Reorderable) -> String,
    private val items: List<Reorderable>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
