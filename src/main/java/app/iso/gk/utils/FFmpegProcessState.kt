package app.iso.gk.utils

/** Stage of an FFmpeg edit or render as the editors' view models post it. */
enum class FFmpegProcessState {
    ON_START,
    PROCESSED,
    ERROR,
}
