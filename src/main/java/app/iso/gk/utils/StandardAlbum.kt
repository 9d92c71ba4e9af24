/*
 * Maps a folder path to a standard album by lowercasing it, trimming trailing slashes and the
 * primary-storage prefix, then matching known relative folder names. Paths it does not know give
 * null.
 */
package app.iso.gk.utils

fun standardStorageAlbum(path: String): StandardAlbum? {
    // For example, "/storage/emulated/0/Download/" becomes "download".
    val normalized = path.trimEnd('/').lowercase()
        .replace(Regex("^/storage/emulated/[0-9]+/"), "")
        .removePrefix("/sdcard/")
    if (normalized in setOf("download", "downloads", "dcim/download", "dcim/downloads")) return StandardAlbum.DOWNLOADS
    // Strips any remaining "/storage/<volume>/" prefix, so "/storage/abcd/dcim/camera" maps to
    // CAMERA. The download check above runs before this step.
    val internal = normalized.replace(Regex("^/storage/[^/]+/"), "")
    return when (internal) {
        "dcim/camera" -> StandardAlbum.CAMERA
        "pictures/screenshots", "dcim/screenshots" -> StandardAlbum.SCREENSHOTS
        "dcim/screen recordings", "dcim/screenrecordings" -> StandardAlbum.RECORDINGS
        "dcim/obvoto edits", "dcim/j gallery edits", "download/obvoto/obvoto edits",
        "downloads/obvoto/obvoto edits", "obvoto/obvoto edits" -> StandardAlbum.EDITS
        else -> null
    }
}

/**
 * The standard storage folders, in the order they lead the album list.
 */
enum class StandardAlbum { CAMERA, SCREENSHOTS, RECORDINGS, DOWNLOADS, EDITS }
