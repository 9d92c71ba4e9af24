package app.iso.gk.ui.edit.video

import app.obvoto.shared.editor.PhotoCrop

// Maps a crop onto the video's pixel grid, with every edge on an even pixel.
data class VideoCropBounds(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
) {
    companion object {
        // From the fractional bounds of a crop.
        fun fromCrop(
            crop: PhotoCrop,
            width: Int,
            height: Int,
        ): VideoCropBounds? =
            resolve(
                left = crop.left.toDouble() * width,
                top = crop.top.toDouble() * height,
                right = crop.right.toDouble() * width,
                bottom = crop.bottom.toDouble() * height,
                width = width,
                height = height,
            )

        // From a selection in image pixels, scaled onto the video frame.
        fun fromSelection(
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            imageWidth: Int,
            imageHeight: Int,
            videoWidth: Int,
            videoHeight: Int,
        ): VideoCropBounds? =
            if (imageWidth <= 0 || imageHeight <= 0 || right <= left || bottom <= top) {
                // An empty or inverted selection, or an image with no size, yields no crop.
                null
            } else {
                resolve(
                    left = left.toDouble() * videoWidth / imageWidth,
                    top = top.toDouble() * videoHeight / imageHeight,
                    right = right.toDouble() * videoWidth / imageWidth,
                    bottom = bottom.toDouble() * videoHeight / imageHeight,
                    width = videoWidth,
                    height = videoHeight,
                )
            }

        // Truncates toward zero, then onto an even pixel.
        private fun Double.alignedPixel(): Int = toInt() / 2 * 2

        private fun resolve(
            left: Double,
            top: Double,
            right: Double,
            bottom: Double,
            width: Int,
            height: Int,
        ): VideoCropBounds? {
            // A frame under 2 pixels on a side can't hold the smallest even crop.
            if (width < 2 || height < 2) return null
            // Clamp to the frame size rounded down to an even size.
            val encodedWidth = width - (width % 2)
            val encodedHeight = height - (height % 2)
            // The left and top edges stay 2 short of the even size, so a 2-pixel crop always fits.
            // Width 1081 clamps to 1080.
            val l = left.alignedPixel().coerceIn(0, encodedWidth - 2)
            val t = top.alignedPixel().coerceIn(0, encodedHeight - 2)
            // Right and bottom land at least 2 past left and top, so width and height are even and
            // at least 2. For example, left 10.7 and right 11.9 both align to 10, so right becomes
            // 12.
            val r = right.alignedPixel().coerceIn(l + 2, encodedWidth)
            val b = bottom.alignedPixel().coerceIn(t + 2, encodedHeight)
            return VideoCropBounds(x = l, y = t, width = r - l, height = b - t)
        }
    }
}
