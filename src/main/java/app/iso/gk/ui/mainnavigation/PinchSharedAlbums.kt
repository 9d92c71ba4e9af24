/*
 * Wraps an AlbumsFragment as an Int callback that forwards to pinchSharedAlbums.
 */
package app.iso.gk.ui.mainnavigation

internal class PinchSharedAlbums(
    private val target: AlbumsFragment
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        target.pinchSharedAlbums(value)
    }
}
