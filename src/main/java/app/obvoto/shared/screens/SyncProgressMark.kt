package app.obvoto.shared.screens

/** A mark shown beside the file in progress; wireValue is what the progress message carries. */
enum class SyncProgressMark(val wireValue: Long) {
    PINNED(1L),
    FAVORITE(2L),
}
