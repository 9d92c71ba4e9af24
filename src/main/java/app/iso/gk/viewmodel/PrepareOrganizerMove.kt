/*
 * Wraps organizer items in a PreparedMove without filtering or copying them; the scope also uses
 * the destinationFolders map, and negative sizes add zero bytes.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.ScanTransferGuard

internal suspend fun prepareOrganizerMove(
    items: List<MediaItemObj>,
    destination: String,
    destinationFolders: Map<String, String>
): MoveMediaViewModel.PreparedMove = MoveMediaViewModel.PreparedMove(
    items = items,
    ids = items.mapTo(mutableSetOf()) { it.id },
    scope = ScanTransferGuard.mutationScope(items, destination, destinationFolders),
    bytes = items.sumOf { it.size.coerceAtLeast(0L) }
)
