/*
 * Drag callback for the long-press gesture on a whole row. While this row is the dragged one, it
 * consumes the change, moves the drag center by the vertical delta and lets reorderAtPointer
 * reorder around the new center.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

private class RowGestureDragLambda(
    private val key: (Reorderable) -> String,
    private val entry: Reorderable,
    private val draggedDelegate: MutableState<String?>,
    private val centerDelegate: MutableFloatState,
    private val state: LazyListState,
    private val orderedDelegate: MutableState<List<Reorderable>>,
    private val currentCanReorderDelegate: State<(List<String>?) -> Boolean>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, amount: Offset) {
        if (draggedOf(draggedDelegate) == key(entry)) {
            change.consume()
            // Adds only the vertical delta. For example, a center of 200 and a delta of -15 give
            // 185.
            setCenter(centerDelegate, centerOf(centerDelegate) + amount.y)
            reorderAtPointer(state, draggedDelegate, orderedDelegate, key, currentCanReorderDelegate, centerDelegate)
        }
    }
}
