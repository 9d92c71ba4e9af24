/*
 * Forwards a span-count callback to the fragment's shared geometry update.
 */
package app.iso.gk.ui.mainnavigation

internal class GeometryUpdateRef(private val receiver: MusicAlbumsFragment) : (Int) -> Unit {
    override fun invoke(spanCount: Int) {
        receiver.updateSharedGeometry(spanCount)
    }
}
