/*
 * Adapts an item-based contentType function to an index-based lookup over items.
 */
package app.iso.gk.sync

class ItemContentTypeSelector(
	private val contentType: (Any) -> Any?,
	private val items: List<Any>
) : (Int) -> Any? {

	override fun invoke(index: Int): Any? {
		return contentType(items[index])
	}

}
