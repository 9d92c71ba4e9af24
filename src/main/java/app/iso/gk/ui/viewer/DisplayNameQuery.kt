/*
 * Reads the display name for a URI via the content resolver, or null if there is no row or
 * anything throws.
 */
package app.iso.gk.ui.viewer

import android.net.Uri
import android.provider.OpenableColumns

internal fun MusicPlayerActivity.queryDisplayName(uri: Uri) = runCatching {
    contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    }
}.getOrNull()
