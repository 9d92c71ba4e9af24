/*
 * Loads media from one granted folder tree through the view model's multi-folder loader.
 */
package app.iso.gk.viewmodel

import android.net.Uri
import app.iso.gk.model.MediaItemObj

suspend fun discoverGrantedFolderMedia(
    model: LibraryViewModel,
    treeUri: Uri
): List<MediaItemObj> = model.loadExternalFolderMediaItems(listOf(treeUri))
