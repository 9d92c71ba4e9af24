package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj

fun LibraryViewModel.onItemSnapshot(
    mediaItems: List<MediaItemObj>,
    firstSnapshotSize: Long,
    onSnapshot: suspend (List<MediaItemObj>) -> Unit
): suspend () -> Unit {
    var nextSnapshotSize = firstSnapshotSize
    return {
        // Publish a copy each time the list reaches the next threshold, which then doubles (at least 512)
        if (mediaItems.size.toLong() == nextSnapshotSize) {
            // E.g. first 100: copies at 100, 512, 1024, 2048. Needs an exact match, so call after
            // every add.
            nextSnapshotSize = maxOf(512L, nextSnapshotSize * 2L)
            onSnapshot(mediaItems.toList())
        }
    }
}
