/*
 * A key function that ignores its item and always returns null.
 */
package app.iso.gk.ui

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(unusedItem: Any?): Any? = null
}
