/*
 * Opens a tapped file entry in a viewer. Its media item and a queue over the visible entries are
 * resolved on the IO dispatcher. An activity that acts as a viewer pane gets the first chance to
 * show the queue. Otherwise the queue goes into shared static state and VideoPlayerActivity is
 * launched.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.viewer.VideoPlayerActivity
import app.iso.gk.ui.viewer.ViewerPaneHost
import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.FilesViewerQueue
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FilesFragment.openEntry(
    context: Context?,
    entry: FileBrowser.Entry,
    visible: List<FileBrowser.Entry>,
    indexed: List<MediaItemObj>,
) {
    val item = withContext(Dispatchers.IO) { FileBrowser.media(context!!, File(entry.path)) }
    val queue = withContext(Dispatchers.IO) { FilesViewerQueue.resolve(context!!, visible, entry, indexed, item) }
    // If the queue position is out of range, nothing opens.
    val clicked = queue.items.getOrNull(queue.position) ?: return
    val pane = requireActivity() as? ViewerPaneHost
    // When the pane accepts the media, the call ends here and the shared state below is left
    // unchanged.
    if (pane?.openPaneMedia(queue.items, queue.position, screen) == true) return
    // These are set before the launch so they are in place when the player starts.
    App.mediaItems = queue.items
    LibraryFragment.currentPosition = queue.position
    filesViewer.launch(
        Intent(requireContext(), VideoPlayerActivity::class.java)
            .putExtra("viewer.files.origin", File(entry.path).parent)
            .setDataAndType(clicked.uri, clicked.mimeType)
            .putExtra("MediaKey", clicked as Parcelable),
    )
}
