/*
 * Builds a PreparedMove from a selection, holding copied items, their ids, a ScanTransferGuard
 * scope and the summed byte size.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.ScanTransferGuard

internal suspend fun prepareAlbumMove(
    selection: List<MediaItemObj>,
    targetFolderPath: String,
    copy: Boolean
): MoveMediaViewModel.PreparedMove {
    // A move drops items already in the target folder; a copy keeps them all.
    val items = selection
        .filter { item -> copy || item.folderPath != targetFolderPath }
        .map { it.copy() }
    return MoveMediaViewModel.PreparedMove(
        items = items,
        ids = items.mapTo(mutableSetOf()) { it.id },
        scope = ScanTransferGuard.mutationScope(items, targetFolderPath),
        bytes = items.sumOf { it.size.coerceAtLeast(0L) }
    )
}
