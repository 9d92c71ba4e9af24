/*
 * Lets a no-argument callback detach the album adapter's collection.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.adapter.AlbumAdapter

internal class DetachCollectionRef(private val receiver: AlbumAdapter) : () -> Unit {
    override fun invoke() {
        receiver.detachCollection()
    }
}
