/*
 * Turns a pinch's changing span into at most one column step per gesture, and begin must be called
 * at each gesture start to set the anchor and re-arm the step.
 */
package app.iso.gk.utils

class GridPinchSteps {

    private var anchor = 0f
    private var consumed = false

    fun begin(span: Float) {
        anchor = span
        consumed = false
    }

    fun update(span: Float): Int {
        if (consumed || anchor <= 0f || span <= 0f || !span.isFinite() || !anchor.isFinite()) {
            // A valid span replaces an unusable anchor until a step has been taken.
            if (!consumed && span.isFinite() && span > 0f) anchor = span
            return 0
        }
        val factor = span / anchor
        // For example, with anchor 200, a span of 216 gives factor 1.08 and +1, a span of 185
        // gives about 0.925 (below 1/1.08) and -1, and anything between returns 0.
        val direction = when {
            factor >= 1.08f -> 1
            factor <= 0.9259259f -> -1
            else -> 0
        }
        if (direction != 0) consumed = true
        return direction
    }
}
