/*
 * Adapts FilesFragment.action into an (Int) -> Unit callback that forwards each id.
 */
package app.iso.gk.ui.mainnavigation

internal class ActionCallback(private val fragment: FilesFragment) : (Int) -> Unit {
    override fun invoke(id: Int) = fragment.action(id)
}
