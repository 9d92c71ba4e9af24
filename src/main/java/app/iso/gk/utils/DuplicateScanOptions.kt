package app.iso.gk.utils

import android.provider.MediaStore.Files.FileColumns

/**
 * What a duplicate scan includes and how it compares. Code 7 (photos, videos and audio compared
 * by content) is the default and what older records without options decode to.
 */
data class DuplicateScanOptions(
    val photos: Boolean = true,
    val videos: Boolean = true,
    val music: Boolean = true,
    val files: Boolean = false,
    val includeSmartDuplicates: Boolean = false,
    val metadata: Boolean = false,
    val byte: Boolean = true,
    /** Hidden (dot) folders such as thumbnail caches; the folder size estimate always counts them. */
    val includeSystemFiles: Boolean = false,
) {
    /** Name and size only; no file is decoded. */
    val metadataOnly: Boolean get() = metadata && !byte
    /** Content and name/size together; any match groups. */
    val combined: Boolean get() = metadata && byte
    val needsContent: Boolean get() = byte || !metadata
    val usesMetadataRules: Boolean get() = metadata
    val nameOrSize: Boolean get() = metadata
    val nameAndSize: Boolean get() = metadataOnly

    fun withComparison(metadata: Boolean, byte: Boolean) = copy(metadata = metadata, byte = byte || !metadata)

    fun accepts(mediaType: Int): Boolean = when (mediaType) {
        FileColumns.MEDIA_TYPE_IMAGE -> photos
        FileColumns.MEDIA_TYPE_VIDEO -> videos
        FileColumns.MEDIA_TYPE_AUDIO -> music
        else -> files
    }

    fun encode(): Int = (if (photos) 1 else 0) or (if (videos) 2 else 0) or (if (music) 4 else 0) or
        (if (files) 8 else 0) or (if (metadata) 16 else 0) or (if (!byte) 32 else 0) or
        (if (includeSmartDuplicates) 64 else 0) or (if (includeSystemFiles) 128 else 0)

    companion object {
        fun decode(code: Int) = DuplicateScanOptions(
            photos = code and 1 != 0, videos = code and 2 != 0, music = code and 4 != 0,
            files = code and 8 != 0, metadata = code and 16 != 0, byte = code and 32 == 0,
            includeSmartDuplicates = code and 64 != 0, includeSystemFiles = code and 128 != 0,
        )
    }
}
