/*
 * Returns a readable Uri for a record, or null. A deleted entry uses its recycleKey, which must be
 * a key in the recycle_origins preferences. A permanently deleted entry always returns null.
 */
package app.iso.gk.ui

import android.content.Context
import android.net.Uri
import java.io.File
import org.json.JSONObject

fun resolveMediaUri(
    deleted: Boolean,
    permanent: Boolean,
    data: JSONObject,
    activity: DuplicateHistoryActivity
): Uri? {
    if (deleted && permanent) return null

    val raw = data.optString(
        if (deleted) "recycleKey" else "uri"
    )
    val prefs = activity.getSharedPreferences("recycle_origins", Context.MODE_PRIVATE)
    val allowed = !deleted || prefs.contains(raw)

    val uri = when {
        // Absolute paths become file URIs, and anything else is parsed as a URI string.
        raw.startsWith("/") -> Uri.fromFile(File(raw))
        else -> Uri.parse(raw)
    }

    if (!allowed || raw.isBlank()) return null

    // The Uri is returned only if a descriptor opens. Failures return null.
    return runCatching {
        activity.contentResolver.openAssetFileDescriptor(uri, "r")
            ?.use { uri }
    }.getOrNull()
}
