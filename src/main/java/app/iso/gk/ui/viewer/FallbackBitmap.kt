/*
 * Decodes a drawable resource as player artwork through decodePlayerArtwork's options.
 */
package app.iso.gk.ui.viewer

import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal fun MusicPlayerActivity.fallbackBitmap(fallback: Int): Bitmap? =
    decodePlayerArtwork { options -> BitmapFactory.decodeResource(resources, fallback, options) }
