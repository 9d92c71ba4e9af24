/*
 * Builds the action list for the album selection sheet and carries out the album-level actions it
 * offers. Pin and favorite changes are applied either directly or queued on one shared background
 * thread. metadataAsync screens ids against metadataActions and then runs metadata off the main
 * thread, posting the outcome back to the main looper. Details, cover and duplicate actions each
 * need the current fragment and open a sheet on its parent fragment manager, or show a message
 * when the selection does not fit.
 */
package app.iso.gk.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.iso.gk.R
import app.iso.gk.model.Album
import app.iso.gk.ui.offcanvas.AlbumCoverSheet
import app.iso.gk.ui.offcanvas.AlbumDetailsSheet
import app.iso.gk.ui.offcanvas.DuplicateFinderSheet
import app.iso.gk.ui.offcanvas.SelectionOffCanvas
import java.util.concurrent.Executors

object AlbumSelectionActions {
    /**
     * With a single thread, queued metadata writes run one at a time in submission order. The
     * daemon flag keeps the thread from holding the process open.
     */
    private val metadataWorker = Executors.newSingleThreadExecutor {
        Thread(it, "album-metadata").apply { isDaemon = true }
    }
    /**
     * metadataAsync rejects any id outside this set before queuing, so the set must list the same
     * ids that metadata's branches handle.
     */
    private val metadataActions = setOf(
        R.id.actionPin,
        R.id.actionUnpin,
        R.id.actionFavorite,
        R.id.actionDeleteFavorite
    )

    /**
     * Entries appear in the order they are added. Unpin, Remove favorite, Share and Share for
     * viewing depend on their flags, so the list has 12 entries when every flag is false and 16
     * when all are true.
     */
    fun menu(
        hasPins: Boolean,
        hasFavorites: Boolean,
        includeShare: Boolean = true,
        viewable: Boolean = false
    ): List<SelectionOffCanvas.Action> {
        val actions = mutableListOf<SelectionOffCanvas.Action>()
        actions += SelectionOffCanvas.Action(R.id.actionPin, R.drawable.ic_pin, R.string.pin)
        if (hasPins) actions += SelectionOffCanvas.Action(R.id.actionUnpin, R.drawable.ic_unpin, R.string.unpin)
        actions += SelectionOffCanvas.Action(R.id.actionFavorite, R.drawable.ic_action_favorite, R.string.favorites)
        if (hasFavorites) {
            actions += SelectionOffCanvas.Action(
                R.id.actionDeleteFavorite,
                R.drawable.ic_action_favorite_border,
                R.string.remove_favorite
            )
        }
        actions += SelectionOffCanvas.Action(R.id.actionSelectAll, R.drawable.ic_check, R.string.select_all)
        actions += SelectionOffCanvas.Action(R.id.btnCopy, R.drawable.ic_copy_media, R.string.copy_media)
        actions += SelectionOffCanvas.Action(R.id.actionMove, R.drawable.ic_move, R.string.move)
        actions += SelectionOffCanvas.Action(R.id.actionRename, R.drawable.ic_rename, R.string.rename)
        actions += SelectionOffCanvas.Action(R.id.actionHide, R.drawable.ic_hide, R.string.hide)
        actions += SelectionOffCanvas.Action(R.id.actionExclude, R.drawable.ic_exclude, R.string.exclude)
        actions += SelectionOffCanvas.Action(
            R.id.btnFindDuplicates,
            R.drawable.ic_duplicates,
            R.string.duplicates
        )
        actions += SelectionOffCanvas.Action(
            R.id.actionSetAlbumCover,
            R.drawable.ic_photo,
            R.string.set_album_cover
        )
        if (includeShare) actions += SelectionOffCanvas.Action(R.id.actionShare, R.drawable.ic_share, R.string.share)
        actions += SelectionOffCanvas.Action(R.id.btnDetails, R.drawable.ic_info, R.string.details)
        if (viewable) {
            actions += SelectionOffCanvas.Action(
                R.id.actionShareForViewing,
                R.drawable.ic_share,
                R.string.share_for_viewing
            )
        }
        actions += SelectionOffCanvas.Action(R.id.actionDelete, R.drawable.ic_delete, R.string.delete)
        return actions.toList()
    }

    /**
     * Runs on the calling thread. It returns true only for the four metadata ids and returns false
     * with no side effects for any other id.
     */
    fun metadata(context: Context, id: Int, keys: Collection<String>): Boolean {
        when (id) {
            R.id.actionPin -> SettingsSharedPrefs.pinAlbumKeys(keys, context)
            R.id.actionUnpin -> SettingsSharedPrefs.unpinAlbumKeys(keys, context)
            R.id.actionFavorite -> AlbumFavorites.set(context, keys, true)
            R.id.actionDeleteFavorite -> AlbumFavorites.set(context, keys, false)
            else -> return false
        }
        return true
    }

    /**
     * Returns false at once for ids outside metadataActions, and completed is then never called.
     * Otherwise it queues the work and returns true before the work finishes. completed is posted
     * to the main thread only on success; a failure shows a toast instead.
     */
    fun metadataAsync(context: Context, id: Int, keys: Collection<String>, completed: () -> Unit): Boolean {
        if (id !in metadataActions) return false
        // The queued task holds the application context rather than the caller's context.
        val appContext = context.applicationContext
        // Snapshots the keys so later changes to the caller's collection cannot alter the queued
        // write.
        val keyList = keys.toList()
        metadataWorker.execute {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            // Exceptions thrown while saving are caught here. The Boolean returned by metadata is
            // not used.
            runCatching { metadata(appContext, id, keyList) }.fold(
                onSuccess = { Handler(Looper.getMainLooper()).post(completed) },
                onFailure = { error ->
                    Handler(Looper.getMainLooper()).post {
                        // Falls back to a fixed text when the exception carries no message.
                        Toast.makeText(
                            appContext,
                            error.message ?: "Could not save album settings",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            )
        }
        return true
    }

    /**
     * Needs exactly one album; an empty or multi-album selection only shows a message. An absolute
     * folder path opens the folder details sheet, while a null or relative path falls back to
     * per-item details of the album's media.
     */
    fun details(fragment: Fragment, albums: List<Album>) {
        val album = albums.singleOrNull()
        if (album == null) {
            showMessage(fragment.requireContext(), "Select one album to view its details")
            return
        }
        val folderPath = album.folderPath ?: ""
        if (folderPath.startsWith("/")) {
            AlbumDetailsSheet.open(fragment, folderPath, album.name)
        } else {
            SelectionActions.details(fragment, album.mediaItems)
        }
    }

    fun cover(fragment: Fragment, albums: List<Album>) {
        // An empty or multi-album selection shows the message and returns Unit.
        val album = albums.singleOrNull() ?: return run {
            showMessage(
                fragment.requireContext(),
                fragment.getString(R.string.album_cover_one_album)
            )
        }
        // The tag lookup keeps a second picker from opening while one is already attached. A null
        // folder path is passed on as an empty string.
        if (fragment.parentFragmentManager.findFragmentByTag("album-cover-picker") == null) {
            AlbumCoverSheet.choose(album.folderPath ?: "", album.name)
                .show(fragment.parentFragmentManager, "album-cover-picker")
        }
    }

    /**
     * Returns false when scanning is unavailable or when no album's scan starts.
     */
    fun duplicates(fragment: Fragment, albums: List<Album>): Boolean {
        val manager = DuplicateScanSession
        if (!manager.enabled(fragment.requireContext())) {
            showMessage(fragment.requireContext(), manager.unavailableMessage(fragment.requireContext()))
            return false
        }
        // Every album is started; the first successful scan becomes the selected one.
        val scanId = albums.fold(-1L) { id, album ->
            if (!manager.start(fragment.requireActivity().application, album.mediaItems, album.name) || id >= 0L) {
                id
            } else {
                manager.selectedId()
            }
        }
        // The chosen scan is selected before the sheet is shown.
        if (scanId >= 0) {
            manager.select(scanId)
            DuplicateFinderSheet().show(fragment.parentFragmentManager, "duplicate-finder")
            return true
        }
        return false
    }
}
