/*
 * Forwards a path and its pinched column count to FilesFragment.pinchColumns.
 */
package app.iso.gk.ui.mainnavigation

internal class PinchColumnsCallback(private val fragment: FilesFragment) : (String, Int) -> Unit {
    override fun invoke(path: String, columns: Int) = fragment.pinchColumns(path, columns)
}
