package app.iso.gk.viewmodel

/** Output canvas of a merge when the clips don't give one. */
enum class VideoResolution(val width: Int, val height: Int) {
    P_720_1280(720, 1280),
}
