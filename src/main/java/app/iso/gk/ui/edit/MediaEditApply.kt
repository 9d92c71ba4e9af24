/*
 * Swaps a grid tile for new media while keeping its group, rotation, fraction and pan, then moves
 * the audio link, selection and owned path to it before a checkpoint and re-layout.
 */
package app.iso.gk.ui.edit

import app.obvoto.shared.editor.GridMedia

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Replace tile [original] with the media at `path`, carrying over its placement
 *  so only the content changes, take a checkpoint, and re-place. */
internal suspend fun applyMediaEdit(a: PipCompositionActivity, original: GridMedia, path: String) {
    try {
        val g = original.group
        // Bounds decoding reads the file, so it runs on the IO dispatcher.
        val isVideo = withContext(Dispatchers.IO) { isVideoPath(path) }
        a.add(path, isVideo, g)
        // The new tile is read as the last item, so add must append it.
        val nu = a.grid.items.last()
        nu.quarterTurns = original.quarterTurns
        nu.fraction = original.fraction
        nu.panX = original.panX
        nu.panY = original.panY
        // The new tile takes the original's index, and the original is removed afterwards.
        val i = a.grid.items.indexOf(original)
        a.grid.items.remove(nu); a.grid.items.add(i, nu)
        val aid = a.audioId
        if (aid != null && aid == original.id) a.audioId = nu.id
        a.removeMedia(original)
        a.selectedId = nu.id
        a.owned.add(path)
        a.checkpoint()
        a.place()
    } catch (e: Exception) {
        // Cancellation is rethrown so it is not reported as a failed edit.
        if (e is CancellationException) throw e
        a.status.text = "Could not apply media edit"
    }
}
