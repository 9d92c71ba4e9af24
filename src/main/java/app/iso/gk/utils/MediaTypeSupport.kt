/*
 * Classifies a file as image, video, audio or none from its MediaStore type code, MIME type and
 * display-name extension, and builds SQL selection strings for MediaStore queries. The private
 * MIME and extension sets feed both the lazy selections and resolveMediaType, so editing a set
 * changes query filtering and classification together. Each MIME and extension comparison
 * lowercases its input with Locale.ROOT.
 */
package app.iso.gk.utils

import android.provider.MediaStore
import java.util.Locale

object MediaTypeSupport {
    /**
     * Entries are compared against the lowercased text after the last dot, so they must be
     * lowercase and carry no dot.
     */
    private val imageExtensions = setOf(
        "jpg", "jpeg", "", "png", "gif", "", "bmp", "heic", "heif",
        "heics", "avif", "", "", "tiff", "raw", "", "", "",
        "", "", ""
    )

    private val videoExtensions = setOf(
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", ""
    )

    /**
     * Lookups lowercase the input first, so entries must be lowercase. The entries are also pasted
     * verbatim into quoted SQL literals, so a single quote inside one would break the selection.
     */
    private val imageMimeTypes = setOf(
        "image/jpeg", "image/jpg", "image/png", "image/gif", "",
        "image/bmp", "image/heic", "image/heif", "image/heic-sequence",
        "image/heif-sequence", "image/avif", "image/avif-sequence", "image/tiff",
        "image/x-adobe-dng", "image/x-canon-cr2", "image/x-canon-cr3",
        "image/x-nikon-nef", "image/x-olympus-orf", "image/x-panasonic-rw2",
        "image/x-sony-arw",
    )

    private val videoMimeTypes = setOf(
        "video/mp4", "video/m4v", "video/x-m4v", "video/quicktime", "video/3gpp",
        "video/3gpp2", "", "video/x-matroska", "video/avi",
        "video/x-msvideo", "video/mpeg", "video/mp2t",
    )

    /**
     * Built once, on first access. A row passes when MediaStore already tags it image or video.
     * Otherwise it passes when it is not tagged audio, has no audio MIME type, and matches one of
     * the listed MIME types or name extensions.
     */
    val visualMediaStoreSelection by lazy {
        buildString {
            append("media_type IN (")
            append(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
            append(", ")
            append(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
            append(") OR (")
            // COALESCE turns a null media_type into 0 and a null mime_type into an empty string.
            // Without it, NOT IN and NOT LIKE on NULL give SQL NULL, and rows lacking those
            // columns would drop out before the MIME and name tests.
            append("COALESCE(media_type, 0) NOT IN (")
            append(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
            append(", ")
            append(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
            append(", ")
            append(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO)
            append(") AND ")
            append("COALESCE(LOWER(mime_type), '') NOT LIKE 'audio/%' AND (")
            // Each MIME entry becomes an equality test on the lowercased MIME column. The values
            // are concatenated into the SQL, not bound as arguments.
            append((imageMimeTypes + videoMimeTypes).joinToString("") { mimeType ->
                "LOWER(" + MediaStore.MediaColumns.MIME_TYPE + ") = '" + mimeType + "'"
            })
            append("")
            // Each extension entry becomes a LIKE '%.ext' test on the lowercased display name.
            append((imageExtensions + videoExtensions).joinToString("") { extension ->
                "LOWER(" + MediaStore.MediaColumns.DISPLAY_NAME + ") LIKE '%." + extension + "'"
            })
            // Closes the inner match group and the second OR branch.
            append("))")
        }
    }

    // Audio, documents and visual media combined into one selection.
    val mediaStoreSelection by lazy {
        "media_type = 2 OR LOWER(mime_type) LIKE 'audio/%' OR " +
            DocumentKind.selection("mime_type", "_display_name") + "" +
            visualMediaStoreSelection + ")"
    }

    /**
     * A null MIME type fails the first test rather than throwing. A null name gives an empty
     * extension.
     */
    fun isPdf(mimeType: String?, displayName: String?): Boolean =
        mimeType.equals("application/pdf", ignoreCase = true) ||
            displayName.extension() == "pdf"

    /**
     * MediaStore's own image, video or audio code is returned as is. Otherwise the branch order
     * matters: audio first, then exact set matches, then generic image/ and video/ prefixes.
     * Example: type NONE, MIME "image/x-portable-pixmap", name "a.ppm" matches no set and resolves
     * to IMAGE through the prefix.
     */
    fun resolveMediaType(mediaStoreType: Int, mimeType: String?, displayName: String?): Int {
        if (
            mediaStoreType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ||
            mediaStoreType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ||
            mediaStoreType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
        ) {
            return mediaStoreType
        }
        // A null MIME type becomes an empty string, so only the extension can decide.
        val normalizedMimeType = mimeType.orEmpty().lowercase(Locale.ROOT)
        val extension = displayName.extension()
        return when {
            normalizedMimeType.startsWith("audio/") ||
                extension in setOf("", "", "", "", "", "", "", "") ->
                MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
            normalizedMimeType in imageMimeTypes || extension in imageExtensions ->
                MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            normalizedMimeType in videoMimeTypes || extension in videoExtensions ->
                MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            normalizedMimeType.startsWith("image/") ->
                MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            normalizedMimeType.startsWith("video/") ->
                MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            else -> MediaStore.Files.FileColumns.MEDIA_TYPE_NONE
        }
    }

    /**
     * Audio and none both count as not visual.
     */
    fun isVisualType(type: Int): Boolean =
        type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ||
            type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO

    /**
     * A MIME type already in the video set is returned unchanged. Otherwise the extension picks a
     * video MIME type, and failing that the normalized input comes back, which may be null.
     * Example: MIME null, name "clip.MKV" gives "mkv", which maps to "video/x-matroska".
     */
    fun playbackMimeType(mimeType: String?, displayName: String?): String? {
        // A blank MIME type becomes null, so the fallback returns null rather than whitespace.
        val normalized = mimeType.orEmpty().lowercase(Locale.ROOT).takeIf { it.isNotBlank() }
        val extension = displayName.extension()
        return when {
            normalized in videoMimeTypes -> normalized
            extension in setOf("", "") -> "video/quicktime"
            extension == "" -> "video/x-m4v"
            extension == "" -> "video/mp4"
            extension in setOf("", "") -> "video/3gpp"
            extension == "" -> "video/3gpp2"
            extension == "" -> ""
            extension == "mkv" -> "video/x-matroska"
            extension == "avi" -> "video/x-msvideo"
            extension == "" || extension == "" || extension == "" -> "video/mp2t"
            else -> normalized
        }
    }

    /**
     * Returns the lowercased text after the last dot, or an empty string when there is no dot or
     * the name is null. Example: "a.tar.GZ" gives "gz".
     */
    private fun String?.extension(): String =
        orEmpty().substringAfterLast('.', "").lowercase(Locale.ROOT)
}
