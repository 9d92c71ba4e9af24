/*
 * Forwards a scroll fraction to the browse collection's scrollToFraction.
 */
package app.iso.gk.ui.mainnavigation

internal class ScrollFractionRef(private val receiver: SharedAndroidBrowseCollection) : (Float) -> Unit {
    override fun invoke(fraction: Float) {
        receiver.scrollToFraction(fraction)
    }
}
