/*
 * Hands onDiscovery a lambda that merges the collected items with function's list only when it is
 * called, and does nothing when onDiscovery is null.
 */
package app.iso.gk.utils

import app.iso.gk.model.MediaItemObj

private suspend fun duplicateFolderSourceMedia5(
    onDiscovery: (suspend (() -> List<MediaItemObj>) -> Unit)?,
    merged: LinkedHashMap<String, MediaItemObj>,
    function: () -> List<MediaItemObj>
) {
    onDiscovery?.invoke { mergeDiscoveredMedia(merged, function) }
}

private fun mergeDiscoveredMedia(
    merged: LinkedHashMap<String, MediaItemObj>,
    androidItems: () -> List<MediaItemObj>
): List<MediaItemObj> {
    // distinctBy keeps the first item for each uri, so items already in merged win over duplicates
    // from androidItems, and insertion order holds.
    return (merged.values + androidItems()).distinctBy { it.uri }
}
