/*
 * Forwards a pinch span value to the fragment's pinchSharedAlbums.
 */
package app.iso.gk.ui.mainnavigation

internal class PinchFunction(
    private val owner: AlbumsFragment
) : (Int) -> Unit {
    operator override fun invoke(span: Int) = owner.pinchSharedAlbums(span)
}
