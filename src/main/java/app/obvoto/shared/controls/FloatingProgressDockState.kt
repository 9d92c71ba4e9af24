/*
 * Tracks where each floating item was dragged and whether it is hidden, keyed by id. Both maps are
 * snapshot state, so composables that read them update when they change. Positions are stored as
 * fractions and converted to pixels against the bounds passed on each call. retainActive prunes
 * state for ids that are no longer present.
 */
package app.obvoto.shared.controls

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

class FloatingProgressDockState {
    // Positions are stored as fractions of the bounds so they survive resizes.
    private val positions = mutableStateMapOf<String, Offset>()
    /**
     * A missing entry counts as visible.
     */
    private val hidden = mutableStateMapOf<String, Boolean>()
    /**
     * Cleared by hide and by retainActive when the id is gone.
     */
    internal var dismissingId by mutableStateOf<String?>(null)

    fun retainActive(ids: Set<String>) {
        // filterNot copies the stale keys into a list first, so the map is not changed while its
        // keys are being iterated.
        positions.keys.filterNot(ids::contains).forEach { positions.remove(it) }
        hidden.keys.filterNot(ids::contains).forEach { hidden.remove(it) }
        if (dismissingId !in ids) dismissingId = null
    }

    internal fun isHidden(id: String) = hidden[id] == true

    internal fun hide(id: String) {
        hidden[id] = true
        dismissingId = null
    }

    /**
     * Until the first move, this returns initial in pixels. For example, a stored (0.5, 0.25) with
     * bounds 400×800 gives (200, 200).
     */
    internal fun position(id: String, bounds: Size, initial: Offset): Offset =
        positions[id]?.let { Offset(it.x * bounds.width, it.y * bounds.height) } ?: initial

    internal fun move(id: String, delta: Offset, bounds: Size, initial: Offset) {
        val next = position(id, bounds, initial) + delta
        // Dragging past an edge clamps the value. For example, x = 450 with width 400 is stored as
        // 1.0.
        positions[id] = Offset(fraction(next.x, bounds.width), fraction(next.y, bounds.height))
    }

    /**
     * Zero or negative extents store 0 instead of dividing.
     */
    private fun fraction(position: Float, extent: Float) =
        if (extent > 0f) (position / extent).coerceIn(0f, 1f) else 0f
}
