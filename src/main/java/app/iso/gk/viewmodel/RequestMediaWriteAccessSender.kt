/*
 * Builds an IntentSender that the caller can launch to get write access to the given media items.
 * It returns what FileOperationAccess.request gives for the target, or else a MediaStore write
 * request.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.content.IntentSender
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.FileOperationAccess

private fun requestMediaWriteAccessSender(
    copy: Boolean, items: List<MediaItemObj>, app: Application, target: String
): IntentSender? {
    var sender: IntentSender? = null
    // A MediaStore write request is built only for moves, not copies, on Android 11 or later when
    // the app lacks all-files access.
    if (!copy && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
        val mediaUris = items.mapNotNull { it.uri }.filter { it.authority == MediaStore.AUTHORITY }
        // With no MediaStore uris, sender stays null.
        if (mediaUris.isNotEmpty()) {
            sender = MediaStore.createWriteRequest(app.contentResolver, mediaUris).intentSender
        }
    }
    // The MediaStore sender is passed in and is also the fallback when request returns null.
    return FileOperationAccess.request(app, items, listOf(target), sender, true) ?: sender
}
