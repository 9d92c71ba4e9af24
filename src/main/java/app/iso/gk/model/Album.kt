/*
 * Holds an album as a Parcelable record whose counts, total size and date ranges default to
 * figures computed once from its media list when it is built.
 */
package app.iso.gk.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Album(
    val name: String,
    val id: Long,
    var mediaItems: List<MediaItemObj>,
    val folderPath: String? = null,
    val mediaCount: Int = mediaItems.size,
    val photoCount: Int = mediaItems.count { it.isImage() },
    val videoCount: Int = mediaItems.count { it.isVideo() },
    val totalSize: Long = mediaItems.sumOf { it.size },
    val earliestDateAdded: Long = mediaItems.minOfOrNull { it.dateAdded } ?: 0,
    val latestDateAdded: Long = mediaItems.maxOfOrNull { it.dateAdded } ?: 0,
    val earliestDateModified: Long = mediaItems.minOfOrNull { it.dateModified } ?: 0,
    val latestDateModified: Long= mediaItems.maxOfOrNull { it.dateModified } ?: 0,
    val audioCount: Int = mediaItems.count { it.isAudio() },
) : Parcelable
