package app.iso.gk.utils

/** The one-tap video edits that EditVideoViewModel.execute runs through FFmpeg. */
enum class FFmpegTypeAction {
    SLOW_MOTION,
    FAST_MOTION,
    STOP_MOTION,
    FADE_IN,
    FADE_OUT,
    FADE_IN_OUT,
    FLIP_HORIZONTAL,
    FLIP_VERTICAL,
    ROTATE,
    REVERSE,
    REMOVE_AUDIO,
    FILTER,
}
