/*
 * Mirrors a grid's multi-selection into the app-wide viewer selection, whose IDs are strings. It
 * also caches the MediaItemObj for each selected ID, so items outside the current list can still
 * be resolved. sync pushes grid changes and refreshes the active flag, selected resolves items,
 * and completed and clear shrink the selection.
 */
package app.iso.gk.utils

import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj

object CrossAlbumSelection {
    /**
     * Insertion-ordered cache keyed by item ID as a string, pruned to the current selection on
     * each update.
     */
    private val records = linkedMapOf<String, MediaItemObj>()
    // Whether multi-select was already active when the drawer was expanded.
    private var expandedSelection = false

    /**
     * Called on drawer expansion. It snapshots the flag, so keepsDrawerOpen holds only while that
     * multi-select continues.
     */
    fun expanded() {
        expandedSelection = App.viewerMultiSelectActive
    }

    fun keepsDrawerOpen(): Boolean = expandedSelection && App.viewerMultiSelectActive

    fun sync(visible: List<MediaItemObj>, grid: GallerySelection) {
        grid.publishChanges(
            remove = { ids -> App.viewerSelectedMediaIds.removeAll(ids) },
            add = { added -> App.viewerSelectedMediaIds.addAll(added) },
        )
        // Multi-select stays active with an empty selection only if it was already active at
        // expansion.
        App.viewerMultiSelectActive = keepsDrawerOpen() || App.viewerSelectedMediaIds.isNotEmpty()
        remember(visible)
    }

    fun remember(items: List<MediaItemObj>) {
        records.keys.retainAll(App.viewerSelectedMediaIds)
        if (App.viewerSelectedMediaIds.isNotEmpty()) {
            // Selected IDs that are not numeric are ignored.
            val selected = App.viewerSelectedMediaIds.mapNotNullTo(hashSetOf()) { it.toLongOrNull() }
            items.forEach { if (it.id in selected) records[it.id.toString()] = it }
        }
    }

    fun selected(items: List<MediaItemObj>): List<MediaItemObj> {
        remember(items)
        // Passes the current items and the cached records as sources, with the numeric selected
        // IDs.
        return ViewerMoveSelection.resolveSources(
            sequenceOf(items, records.values),
            null,
            true,
            App.viewerSelectedMediaIds.mapNotNullTo(mutableSetOf()) { it.toLongOrNull() }) { it.id }
    }

    /**
     * Ends multi-select once no selected IDs remain.
     */
    fun completed(ids: Set<Long>) {
        App.viewerSelectedMediaIds.removeAll(ids.mapTo(hashSetOf()) { it.toString() })
        App.viewerMultiSelectActive = App.viewerSelectedMediaIds.isNotEmpty()
        records.keys.retainAll(App.viewerSelectedMediaIds)
    }

    fun clear() {
        expandedSelection = false
        traceClear("explicit clear")
        App.viewerSelectedMediaIds.clear()
        App.viewerMultiSelectActive = false
        records.clear()
    }

    private fun traceClear(reason: String) {}
}
