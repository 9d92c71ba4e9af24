/*
 * Adapts an item-based key function to an index-based lookup over items.
 */
package app.iso.gk.sync

class ItemKeySelector(
	private val key: (Any) -> Any,
	private val items: List<Any>
) : (Int) -> Any {

	override fun invoke(index: Int): Any {
		return key(items[index])
	}

}
