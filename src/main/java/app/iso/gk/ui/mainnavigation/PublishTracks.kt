/*
 * Collects tracks from loaded albums off the main thread, then hands them to
 * duplicateScope.publishDistinct.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.model.Album
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MusicAlbumsFragment.publishTracks(result: List<Album>) {
    // collectTracks runs on the Default pool, and execution resumes on the caller's dispatcher
    // before publishing.
    val filtered = withContext(Dispatchers.Default) { collectTracks(result) }
    duplicateScope.publishDistinct(filtered)
}
