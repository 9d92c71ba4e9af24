/*
 * Key function that maps every item to null, ignoring its input.
 */
package app.obvoto.shared.screens

private object DefaultItemKeyLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
