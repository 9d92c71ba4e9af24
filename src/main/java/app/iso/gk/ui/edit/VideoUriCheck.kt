package app.iso.gk.ui.edit

import android.net.Uri

/** Whether [uri] is a video: a `video/` MIME type, or a `.mp4` name. */
internal suspend fun isVideoUri(a: PipCompositionActivity, uri: Uri): Boolean {
    val t = a.contentResolver.getType(uri)
    // The query is dropped first, so "clip.mp4?x=1" still counts as video.
    return t?.startsWith("video/") == true ||
        uri.toString().substringBefore('?').endsWith(".mp4", ignoreCase = true)
}
