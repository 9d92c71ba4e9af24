/*
 * Tracks one pointer gesture on a media pane in the grid. begin saves the start point and the
 * media's pan. pinch and wheel scale the media's fraction, and pan shifts its pan offset. end
 * either keeps the new pan or, after a drag onto another group's slot, restores the saved pan and
 * asks the grid to move the media there. Without begin, pinch, pan and end all do nothing. Any
 * pinch during the gesture rules out a move.
 */
package app.obvoto.shared.editor

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlin.math.pow

/** Plain pointer state machine (no Compose UI types beyond geometry value types). */
class CompositionPaneGestures(private val grid: AdjustablePipGrid, private val media: GridMedia) {
    private var start: Offset? = null
    private var previous = Offset.Zero
    private var moved = false
    private var zoomed = false
    /**
     * This is restored when a drag ends in a move, so the media doesn't carry the drag offset into
     * its new slot.
     */
    private var originalPan = Offset.Zero

    fun begin(point: Offset) {
        start = point; previous = point; originalPan = Offset(media.panX, media.panY); zoomed = false; moved = false
    }
    fun updatePointer(point: Offset) { previous = point }
    fun pinch(factor: Float): Boolean {
        if (start == null || !factor.isFinite() || factor <= 0) return false
        zoomed = true; applyZoom(factor); return true
    }
    fun wheel(steps: Float): Boolean {
        if (!steps.isFinite() || steps == 0f) return false
        // Each step multiplies the zoom by 1.12, so 2 steps give about 1.254 and negative steps
        // shrink.
        applyZoom(1.12f.pow(steps)); return true
    }
    fun pan(point: Offset, canvasOrigin: Offset, viewport: CompositionPreviewViewport, paneSize: IntSize, touchSlop: Float): Int? {
        val originPoint = start ?: return null
        // This stays true once the pointer has gone farther than touchSlop from the start, even if
        // it later comes back.
        moved = moved || (point - originPoint).getDistance() > touchSlop
        val delta = point - previous; previous = point
        val width = if (grid.overlayMode) viewport.width else paneSize.width
        val height = if (grid.overlayMode) viewport.height else paneSize.height
        // Pixel deltas become fractions of the pane, or of the viewport in overlay mode. For
        // example, 50 px across 500 px adds 0.1, clamped to -1..1. coerceAtLeast(1) avoids
        // dividing by zero.
        media.panX = (media.panX + delta.x / width.coerceAtLeast(1)).coerceIn(-1f, 1f)
        media.panY = (media.panY + delta.y / height.coerceAtLeast(1)).coerceIn(-1f, 1f)
        return destination(point, canvasOrigin, viewport)
    }
    fun end(point: Offset, canvasOrigin: Offset, viewport: CompositionPreviewViewport, canceled: Boolean): Boolean {
        val destination = if (start != null && moved && !canceled) destination(point, canvasOrigin, viewport) else null
        start = null
        // Returns true when no move is tried, so the dragged pan stays.
        if (destination == null) return true
        media.panX = originalPan.x; media.panY = originalPan.y
        return grid.move(media.id, destination)
    }
    private fun destination(point: Offset, origin: Offset, viewport: CompositionPreviewViewport): Int? {
        if (zoomed || grid.overlayMode || viewport.width <= 0 || viewport.height <= 0) return null
        // Removes the canvas origin and divides by the preview scale to get canvas pixels.
        val canvasPoint = (point - origin) / viewport.scale
        val (outputWidth, outputHeight) = grid.outputSize()
        // A drop onto the media's own group gives null, so nothing moves.
        return grid.hit(canvasPoint.x, canvasPoint.y, outputWidth, outputHeight)?.takeIf { it != media.group }
    }
    private fun applyZoom(factor: Float) { media.fraction = (media.fraction * factor).coerceIn(0.25f, 8f) }
}
