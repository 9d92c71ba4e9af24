/*
 * Cleans up a song row when it leaves composition: it removes the row from the mounted map by
 * entry key, stops its observing and clears its artwork.
 */
package app.iso.gk.ui.viewer

import androidx.compose.runtime.DisposableEffectResult

private class SongRowDisposable(
    private val mounted: MutableMap<String, MusicQueueUi.SongState>,
    private val entry: MusicQueueUi.Entry,
    private val song: MusicQueueUi.SongState,
) : DisposableEffectResult {
    override fun dispose() {
        mounted.remove(entry.key)
        song.stopObserving()
        song.clearArtwork()
    }
}
