package app.iso.gk.utils

/** Media kinds a duplicate scan can include, in the order the setup screens show them. */
enum class DuplicateScanMedia(val label: String) {
    PHOTOS("Photos"),
    VIDEOS("Videos"),
    MUSIC("Audio"),
    FILES("Files")
}
