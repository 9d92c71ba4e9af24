/*
 * Models one MediaStore file as a Room entity that can also be passed between components as a
 * Parcelable. The type checks compare mediaType with MediaStore constants, while the PDF check
 * uses the MIME type or the file name. The date strings are formatted from dateModified on every
 * read. Top-level extension functions repeat the type checks in call form.
 */
package app.iso.gk.model

import android.net.Uri
import android.os.Parcelable
import android.provider.MediaStore
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One photo, video, audio or document file. A favorite is stored as a row of favorites_table.
 * Dates are in seconds, as MediaStore gives them; name is the display name without its extension.
 */
@Parcelize
@Entity(tableName = "favorites_table")
data class MediaItemObj(
    @PrimaryKey val id: Long = 0L,
    val uri: Uri? = null,
    val nameRaw: String? = null,
    val folderName: String? = null,
    val folderPath: String? = null,
    val size: Long = 0L,
    val mediaType: Int = MediaStore.Files.FileColumns.MEDIA_TYPE_NONE,
    val mimeType: String? = null,
    val duration: Long = 0L,
    val dateAdded: Long = 0L,
    val dateModified: Long = 0L,
    var timestampFavorite: Long = 0L,
    val name: String = nameRaw?.substringBeforeLast('.') ?: "",
    val favoriteCollectionId: String? = null,
) : Parcelable {
    /**
     * Each check compares mediaType with a different constant, so at most one of isImage, isVideo
     * and isAudio is true. With the default MEDIA_TYPE_NONE, all three are false.
     */
    @IgnoredOnParcel
    val isImage: Boolean get() = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE

    @IgnoredOnParcel
    val isVideo: Boolean get() = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO

    @IgnoredOnParcel
    val isAudio: Boolean get() = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO

    /**
     * Kotlin's nullable equals returns false when mimeType is null, so the name check still
     * decides. "Report.PDF" with no MIME type counts as a PDF, because case is ignored in both
     * checks.
     */
    @IgnoredOnParcel
    val isPdf: Boolean
        get() = mimeType.equals("application/pdf", true) || nameRaw?.endsWith(".pdf", true) == true

    @IgnoredOnParcel
    val year: String get() = date("yyyy")

    @IgnoredOnParcel
    val monthYear: String get() = date("MMMM yyyy")

    @IgnoredOnParcel
    val dayMonthYear: String get() = date("d MMMM yyyy")

    /**
     * Seconds are multiplied by 1000L as a Long, avoiding Int overflow. A new SimpleDateFormat per
     * call uses the default locale and time zone, so month names and results follow device
     * settings.
     */
    private fun date(pattern: String): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(dateModified * 1000L))
}

/**
 * These mirror the properties for callers that use function syntax, and each returns the same
 * mediaType comparison.
 */
fun MediaItemObj.isImage(): Boolean = isImage

fun MediaItemObj.isVideo(): Boolean = isVideo

fun MediaItemObj.isAudio(): Boolean = isAudio
