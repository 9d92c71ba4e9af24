package app.iso.gk.ui.edit

import android.graphics.BitmapFactory

/** Whether the media at [path] is a video: a file the image decoder can't
 *  measure is treated as video. */
internal suspend fun isVideoPath(path: String): Boolean {
    val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, o)
    // A missing or undecodable file leaves outWidth at -1, so it counts as video.
    return o.outWidth <= 0
}
