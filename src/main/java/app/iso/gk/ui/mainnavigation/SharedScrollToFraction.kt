/*
 * Wraps a SharedAndroidBrowseCollection as a Float callback that scrolls it to that fraction.
 */
package app.iso.gk.ui.mainnavigation

internal class SharedScrollToFraction(
    private val target: SharedAndroidBrowseCollection
) : (Float) -> Unit {
    override fun invoke(fraction: Float) {
        target.scrollToFraction(fraction)
    }
}
