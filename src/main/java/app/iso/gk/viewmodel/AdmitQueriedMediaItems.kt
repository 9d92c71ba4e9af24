/*
 * Admits queried item ids at mediaAccessGate under their epoch and an access signature from app.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.visualMediaAccessSignature

suspend fun LibraryViewModel.admitQueriedMediaItems(queryEpoch: Long, mediaItems: ArrayList<MediaItemObj>) {
    // Nothing is admitted unless this epoch may publish.
    if (accessPublicationAllowed(queryEpoch)) {
        mediaAccessGate.admitQueried(
            queryEpoch,
            visualMediaAccessSignature(app),
            mediaItems.map { item -> item.id }
        )
    }
}
