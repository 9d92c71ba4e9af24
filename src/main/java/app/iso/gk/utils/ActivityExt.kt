/*
 * Extensions that share one or more media items by starting the intent built by MediaSharing, and
 * show a failure message if starting it throws.
 */
package app.iso.gk.utils

import android.app.Activity
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj

fun Activity.shareMedia(
    mediaItem: MediaItemObj
) = shareListMedias(listOf(mediaItem))

fun Activity.shareListMedias(data: List<MediaItemObj>) {
    // An empty list returns silently, so no intent is built.
    if (data.isEmpty())
        return
    try {
        startActivity(
            MediaSharing.quickShareIntent(
                this,
                MediaSharing.intent(this, data)
            )
        )
    } catch (_: Exception) {
        this.showMessage(
            getString(R.string.media_share_failed)
        )
    }
}
