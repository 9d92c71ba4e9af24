/*
 * Supplies the pieces of a MediaStore query over the shared external files table: the URI, a
 * ten-column projection, a selection taken from MediaTypeSupport, and newest-first ordering.
 * getMediaContentUri picks the per-type table URI for a single item. LIBRARY_SELECTION widens the
 * visual-media filter to also admit PDFs and audio kept in the recycle bin directories.
 */
package app.iso.gk.utils

import android.net.Uri
import android.provider.MediaStore

object CursorUtils {
    /**
     * One table holds every media type, so the selection is what narrows the rows.
     */
    val CONTENT_URI: Uri = MediaStore.Files.getContentUri("external")
    val PROJECTION = arrayOf(
        MediaStore.Files.FileColumns._ID,
        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
        MediaStore.Files.FileColumns.DATA,
        MediaStore.Files.FileColumns.DISPLAY_NAME,
        MediaStore.Files.FileColumns.SIZE,
        MediaStore.Files.FileColumns.MEDIA_TYPE,
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Video.Media.DURATION,
        MediaStore.Files.FileColumns.DATE_ADDED,
        MediaStore.Files.FileColumns.DATE_MODIFIED
    )
    val SELECTION = MediaTypeSupport.mediaStoreSelection
    /**
     * DATE_ADDED descending puts the most recently added items first.
     */
    const val SORT_BY_DATE = "${MediaStore.Files.FileColumns.DATE_ADDED} DESC"

    /**
     * Only MEDIA_TYPE_VIDEO maps to the video table; every other value, audio included, falls back
     * to the images table.
     */
    fun getMediaContentUri(mediaType: Int): Uri =
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        else MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    /**
     * The custom getter rebuilds the clause on every read, so the directory paths are resolved at
     * the moment it is used.
     */
    val LIBRARY_SELECTION: String
        get() {
            val visual = MediaTypeSupport.visualMediaStoreSelection
            // The trailing "/%" in LIKE matches anything inside the directory at any depth but not
            // its siblings, e.g. "/a/bin" matches "/a/bin/x.pdf" but not "/a/bin2/x.pdf".
            val other = RecycleBinUtil.getRecycleBinDirectory().absolutePath
            val audio = RecycleBinUtil.audioRecycleDirectory().absolutePath
            // Visual media, plus PDFs and audio files kept in the app's recycle bin directories.
            return "(($visual) OR " +
                "((${MediaStore.Files.FileColumns.MIME_TYPE} = 'application/pdf' OR " +
                "${MediaStore.Files.FileColumns.MEDIA_TYPE} = ${MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO}) " +
                "AND (${MediaStore.Files.FileColumns.DATA} LIKE '$other/%' OR " +
                "${MediaStore.Files.FileColumns.DATA} LIKE '$audio/%')))"
        }
}
