/*
 * Glide model of an audio file's URI and its modification time.
 */
package app.iso.gk.utils

import android.net.Uri

data class AudioArtwork(val uri: Uri, val modified: Long)
