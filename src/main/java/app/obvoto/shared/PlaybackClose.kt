/*
 * Stops video then music, and finally stops music even if stopping video throws.
 */
package app.obvoto.shared

fun stopPlaybackOnAppClose(
    stopVideo: () -> Unit,
    stopMusic: () -> Unit,
) {
    try {
        stopVideo()
    } finally {
        stopMusic()
    }
}
