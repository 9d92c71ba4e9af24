/*
 * Adapts a category-name callback onto the fragment's category selection.
 */
package app.iso.gk.ui.mainnavigation

internal class CategorySelection(private val receiver: MusicAlbumsFragment) : (String) -> Unit {
    override fun invoke(categoryName: String) {
        receiver.selectCategory(categoryName)
    }
}
