/*
 * Fills the thumbnails state with filmstrip frames for the video, sized to the strip's current
 * width and height.
 */
package app.iso.gk.ui.edit

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.IntSize
import app.iso.gk.ui.edit.video.loadVideoFilmstrip

private suspend fun VideoEditActivity.loadTrimFilmstrip(
    uri: Uri,
    path: String,
    stripSize: MutableState<IntSize>,
    thumbnails: MutableState<List<ImageBitmap?>>
) {
    // The size is read once, so a later change to stripSize does not affect this load.
    val size = stripSize.value
    thumbnails.value = loadVideoFilmstrip(
        applicationContext,
        uri,
        path,
        size.width,
        size.height
    ).map { it?.asImageBitmap() }
}
