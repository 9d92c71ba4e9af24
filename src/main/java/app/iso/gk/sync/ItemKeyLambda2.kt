/*
 * Maps a list index to the key computed for items[index].
 */
package app.iso.gk.sync

internal class ItemKeyLambda2(
    private val key: (ViewingEntry) -> Any,
    private val items: List<ViewingEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
