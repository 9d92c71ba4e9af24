/*
 * Holds a crop rectangle as fractions of the image, where 0 is the left or top edge and 1 is the
 * right or bottom edge. The constructor is private, so crops come only from `Full`, `centered` or
 * the transforms `orient`, `move` and `resize`, which keep the edges inside the unit square.
 * `pixels` turns the fractions into whole-pixel bounds for a given image size.
 */
package app.obvoto.shared.editor

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

data class PhotoCrop private constructor(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    val width get() = right - left
    val height get() = bottom - top

    fun pixels(imageWidth: Int, imageHeight: Int): PhotoCropPixels {
        require(imageWidth > 0 && imageHeight > 0)
        // The clamps keep the result at least one pixel wide and tall and inside the image; for
        // example, with left 0.999 and width 100, left rounds to 100, is clamped to 99, and right
        // becomes 100, giving width 1.
        val rawLeft = (left * imageWidth).roundToInt().coerceIn(0, imageWidth - 1)
        val rawTop = (top * imageHeight).roundToInt().coerceIn(0, imageHeight - 1)
        val rawRight = (right * imageWidth).roundToInt().coerceIn(rawLeft + 1, imageWidth)
        val rawBottom = (bottom * imageHeight).roundToInt().coerceIn(rawTop + 1, imageHeight)
        return PhotoCropPixels(rawLeft, rawTop, rawRight - rawLeft, rawBottom - rawTop)
    }

    fun orient(action: PhotoOrientationAction) = when (action) {
        // A clockwise quarter turn moves a point (x, y) to (1 - y, x), so the new left edge comes
        // from the old bottom edge and the new top edge from the old left edge.
        PhotoOrientationAction.Rotate -> PhotoCrop(1f - bottom, left, 1f - top, right)
        PhotoOrientationAction.FlipHorizontal -> PhotoCrop(1f - right, top, 1f - left, bottom)
        PhotoOrientationAction.FlipVertical -> PhotoCrop(left, 1f - bottom, right, 1f - top)
    }

    fun move(dx: Float, dy: Float): PhotoCrop {
        // The shift is clamped so the crop stops at the image border and keeps its size.
        val x = dx.coerceIn(-left, 1f - right)
        val y = dy.coerceIn(-top, 1f - bottom)
        return PhotoCrop(left + x, top + y, right + x, bottom + y)
    }

    // Grows or shrinks the crop away from the fixed anchor edges, optionally keeping the aspect ratio.
    internal fun resize(
        horizontal: Int,
        vertical: Int,
        dx: Float,
        dy: Float,
        ratio: Float?,
    ): PhotoCrop {
        // A negative direction drags the left or top edge, so the opposite edge stays fixed; the
        // available space runs from that fixed edge to the image border.
        val anchorX = if (horizontal < 0) right else left
        val anchorY = if (vertical < 0) bottom else top
        val maxWidth = if (horizontal < 0) anchorX else 1f - anchorX
        val maxHeight = if (vertical < 0) anchorY else 1f - anchorY
        // The minimum size is 0.02, or less only when the space to the border is smaller than
        // that.
        var nextWidth = (width + horizontal * dx).coerceIn(min(0.02f, maxWidth), maxWidth)
        var nextHeight = (height + vertical * dy).coerceIn(min(0.02f, maxHeight), maxHeight)
        if (ratio != null) {
            val maxWidthForRatio = min(maxWidth, maxHeight * ratio)
            // When the drag is mostly vertical, weighted by the ratio, the width follows the
            // height; for example, with ratio 2, dx 0.01 and dy 0.01, 0.01 < 0.02, so width =
            // height × 2.
            if (!(abs(dx) >= abs(dy) * ratio)) {
                nextWidth = nextHeight * ratio
            }
            nextWidth = nextWidth.coerceIn(min(0.02f, min(ratio * 0.02f, maxWidthForRatio)), maxWidthForRatio)
            nextHeight = nextWidth / ratio
        }
        return PhotoCrop(
            if (horizontal < 0) anchorX - nextWidth else anchorX,
            if (vertical < 0) anchorY - nextHeight else anchorY,
            if (horizontal >= 0) anchorX + nextWidth else anchorX,
            if (vertical >= 0) anchorY + nextHeight else anchorY,
        )
    }

    companion object {
        val Full = PhotoCrop(0f, 0f, 1f, 1f)

        /**
         * Example: ratio 1 on an image with aspect 2 gives relativeRatio 0.5, so width 0.5 and
         * height 1, and the crop is (0.25, 0, 0.75, 1).
         */
        fun centered(ratio: Float, imageAspect: Float): PhotoCrop {
            require(ratio.isFinite() && ratio > 0f && imageAspect.isFinite() && imageAspect > 0f)
            val relativeRatio = ratio / imageAspect
            val width = min(1f, relativeRatio)
            val height = min(1f, 1f / relativeRatio)
            return PhotoCrop((1f - width) / 2f, (1f - height) / 2f, (1f + width) / 2f, (1f + height) / 2f)
        }
    }
}

/** A crop in whole image pixels: left and top edge, width and height. */
data class PhotoCropPixels(val left: Int, val top: Int, val width: Int, val height: Int)
