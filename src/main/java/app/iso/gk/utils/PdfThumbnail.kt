/*
 * Holds a document Uri together with a modification stamp as one value.
 */
package app.iso.gk.utils

import android.net.Uri

data class PdfThumbnail(val uri: Uri, val modified: Long)
