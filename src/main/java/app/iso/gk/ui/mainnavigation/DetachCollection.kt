/*
 * Wraps an AlbumAdapter as a no-argument callback that detaches its collection.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.adapter.AlbumAdapter

internal class DetachCollection(
    private val target: AlbumAdapter
) : () -> Unit {
    override fun invoke() {
        target.detachCollection()
    }
}
