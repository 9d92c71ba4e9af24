/*
 * Tracks a photo's orientation as a number of clockwise quarter turns plus a sign for each axis.
 * Rotating swaps the two signs, and two mirrors together become a half turn, so at most one axis
 * is ever left mirrored.
 */
package app.obvoto.shared.editor

data class PhotoOrientation private constructor(
    val quarterTurns: Int,
    val scaleX: Int,
    val scaleY: Int,
) {
    val rotationDegrees get() = quarterTurns * 90
    val swapsDimensions get() = quarterTurns % 2 != 0

    fun apply(action: PhotoOrientationAction) = when (action) {
        PhotoOrientationAction.Rotate ->
            PhotoOrientation((quarterTurns + 1) % 4, scaleY, scaleX)
        PhotoOrientationAction.FlipHorizontal -> flip(-scaleX, scaleY)
        PhotoOrientationAction.FlipVertical -> flip(scaleX, -scaleY)
    }

    private fun flip(x: Int, y: Int) =
        if (x == -1 && y == -1) PhotoOrientation((quarterTurns + 2) % 4, 1, 1)
        else PhotoOrientation(quarterTurns, x, y)

    companion object {
        val Original = PhotoOrientation(0, 1, 1)
    }
}

/** One orientation step: a clockwise quarter turn or a mirror along one axis. */
enum class PhotoOrientationAction { Rotate, FlipHorizontal, FlipVertical }
