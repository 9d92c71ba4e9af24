/*
 * Starts favorites operations from the viewer: a collection sheet, a move or copy picker, and a
 * rename prompt followed by RenameMediaDialog. The sheet's choice returns as a fragment result
 * under COLLECTION_MOVED, and observeCollectionMoves must have registered on the same activity to
 * handle it.
 */
package app.iso.gk.utils

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.MovePickerActivity
import app.iso.gk.ui.offcanvas.FavoriteCollectionsSheet
import app.iso.gk.ui.offcanvas.RenameMediaDialog

/** Rename, move/copy and collection actions used by the viewer for favorites. */
internal object ViewerFavoritesActions {
    /**
     * Request key shared by chooseCollection and observeCollectionMoves.
     */
    private const val COLLECTION_MOVED = "viewer_favorites_collection_moved"
    const val EXTRA = "viewer.fromFavorites"

    fun observeCollectionMoves(
        activity: FragmentActivity,
        refreshSelection: () -> Unit
    ) {
        activity.supportFragmentManager.setFragmentResultListener(
            COLLECTION_MOVED, activity
        ) { _, result ->
            val selectedIds = result.getLongArray("favorites_collection_moved_ids") ?: return@setFragmentResultListener
            // The multi-select flag is read before CrossAlbumSelection.completed and set back
            // afterwards, so a viewer that was selecting stays selecting.
            val wasSelecting = App.viewerMultiSelectActive
            CrossAlbumSelection.completed(selectedIds.toSet())
            if (wasSelecting) App.viewerMultiSelectActive = true
            refreshSelection()
        }
    }

    fun chooseCollection(activity: FragmentActivity, items: List<MediaItemObj>) {
        // Empty input, or a sheet already shown under the same tag, opens nothing, so repeated
        // taps give one sheet.
        if (items.isEmpty() ||
            activity.supportFragmentManager.findFragmentByTag("viewer_collection") != null) return
        FavoriteCollectionsSheet.choose(
            items.map { it.id }, COLLECTION_MOVED
        ).show(activity.supportFragmentManager, "viewer_collection")
    }

    fun transfer(
        activity: FragmentActivity, items: List<MediaItemObj>, copy: Boolean,
        launch: (Intent) -> Unit = activity::startActivity
    ) {
        if (items.isEmpty()) return
        // The items travel in App.pendingMoveItems, not in the intent, so this is set before
        // launching.
        App.pendingMoveItems = items
        val intent = Intent(activity, MovePickerActivity::class.java)
            .putExtra("app.iso.gk.START_MOVE_MODE", true)
            .putExtra("app.iso.gk.MOVE_PICKER", true)
            .putExtra("app.iso.gk.COPY_MODE", copy)
        launch(intent)
    }

    fun rename(activity: FragmentActivity, items: List<MediaItemObj>) {
        if (items.isEmpty()) return
        // One item prefills its nameRaw, falling back to name, while several items start from an
        // empty string.
        SelectionActions.askName(
            activity,
            if (items.size == 1) items.first().nameRaw ?: items.first().name else "",
            items.size, items.size == 1
        ) { requested ->
            val fragments = activity.supportFragmentManager
            // Showing a dialog after state is saved throws, and the tag check stops a second
            // rename dialog from opening.
            if (!fragments.isStateSaved &&
                fragments.findFragmentByTag("rename_media_operation") == null) {
                val dialog = RenameMediaDialog()
                dialog.selected = items
                dialog.requestedName = requested
                dialog.fullFileName = items.size == 1
                dialog.show(fragments, "rename_media_operation")
            }
        }
    }
}
