/*
 * Polls paired peers once a minute and gathers each peer's cloud albums through a remote folder
 * browser. It redraws the shared albums only when the combined list has changed.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.sync.RemoteFolderBrowser
import app.iso.gk.sync.cloudAlbums
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun AlbumsFragment.loadCloudAlbums() {
    // Runs until the coroutine is cancelled, which delay observes between polls.
    while (true) {
        val context = requireContext()
        val peers = loadPairedPeers(context)
        val albums = buildList {
            peers.forEach { peer ->
                val id = peer.getString("id")
                val browser = RemoteFolderBrowser(this@loadCloudAlbums, id)
                // A failing peer is skipped; cancellation still propagates
                try {
                    addAll(cloudAlbums(id, peer.optString("name"), browser::page))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                }
            }
        }
        // Comparing by equality skips redrawing when a poll returns the same albums.
        if (sharedAlbums != albums) {
            sharedAlbums = albums
            renderCloudAlbums()
        }
        delay(60_000)
    }
}
