/*
 * Key function that ignores its item and always returns null.
 */
package app.iso.gk.sync

object NullItemKey : (Any?) -> Any? {

	override fun invoke(item: Any?): Any? {
		return null
	}

}
