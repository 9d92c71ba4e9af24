/*
 * Forwards a pinch gesture's new span count to the fragment's pinchMusic.
 */
package app.iso.gk.ui.mainnavigation

internal class PinchMusicRef(private val receiver: MusicAlbumsFragment) : (Int) -> Unit {
    override fun invoke(newSpanCount: Int) {
        receiver.pinchMusic(newSpanCount)
    }
}
