/*
 * Releases a persisted URI grant and removes its tree URI from settings; runCatching turns any
 * thrown exception, including from requireContext, into a failed Result.
 */
package app.iso.gk.ui.offcanvas

import android.content.Intent
import android.content.UriPermission
import app.iso.gk.utils.SettingsSharedPrefs

internal fun releasePermission(
    permission: UriPermission,
    canvas: SettingsOffCanvas
) = runCatching {
    // The mask matches the grant's own bits, so a read-only grant releases only read.
    val flags = (
            if (permission.isReadPermission) Intent.FLAG_GRANT_READ_URI_PERMISSION else 0
            ) or (
            if (permission.isWritePermission) Intent.FLAG_GRANT_WRITE_URI_PERMISSION else 0
            )
    val releaseContext = canvas.requireContext()

    releaseContext.contentResolver.releasePersistableUriPermission(permission.uri, flags)
    SettingsSharedPrefs.removeExternalMediaTreeUri(permission.uri, releaseContext)
}
