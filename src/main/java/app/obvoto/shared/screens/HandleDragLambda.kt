/*
 * Drag callback for a row's handle. While this row is the dragged one, it consumes the pointer
 * change, recomputes the drag center in list coordinates and lets reorderAtPointer move the row to
 * the position under that center. It relies on HandleDragStartLambda having set grabOffset when
 * the drag began.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.jvm.internal.Ref

private class HandleDragLambda(
    private val id: String,
    private val listCoordinates: MutableState<LayoutCoordinates?>,
    private val handleCoordinates: MutableState<LayoutCoordinates?>,
    private val grabOffset: Ref.FloatRef,
    private val state: LazyListState,
    private val draggedDelegate: MutableState<String?>,
    private val centerDelegate: MutableFloatState,
    private val orderedDelegate: MutableState<List<Reorderable>>,
    private val key: (Reorderable) -> String,
    private val currentCanReorderDelegate: State<(List<String>?) -> Boolean>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        if (draggedOf(draggedDelegate) == id) {
            change.consume()
            val list = listCoordinates.value
            val handle = handleCoordinates.value
            // Both the list and handle coordinates must be present and attached. Otherwise the
            // previous center plus the vertical drag delta is used.
            val measured = if (list != null && list.isAttached && handle != null && handle.isAttached) {
                // Pointer position in the list, less the grab offset so the handle's center is
                // what gets tracked, plus the viewport start offset to match the item offsets used
                // elsewhere.
                list.localPositionOf(handle, change.position).y - grabOffset.element + state.layoutInfo.viewportStartOffset
            } else {
                centerOf(centerDelegate) + offset.y
            }
            setCenter(centerDelegate, measured)
            reorderAtPointer(state, draggedDelegate, orderedDelegate, key, currentCanReorderDelegate, centerDelegate)
        }
    }
}
