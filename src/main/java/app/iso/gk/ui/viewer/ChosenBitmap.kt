/*
 * Picks the player artwork: a custom cover file wins over embedded bytes, both decoded through
 * decodePlayerArtwork, otherwise null.
 */
package app.iso.gk.ui.viewer

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File

internal fun MusicPlayerActivity.chosenBitmap(customCover: File?, embedded: ByteArray?): Bitmap? = when {
    customCover != null -> decodePlayerArtwork { options -> BitmapFactory.decodeFile(customCover.path, options) }
    embedded != null -> decodePlayerArtwork { options -> BitmapFactory.decodeByteArray(embedded, 0, embedded.size, options) }
    else -> null
}
