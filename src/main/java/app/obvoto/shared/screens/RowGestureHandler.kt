/*
 * Pointer-input handler that detects a drag after a long press on a row and wires the start, drag,
 * end and cancel phases to callback objects sharing the same state holders. Start calls startDrag
 * with this row's key, and each drag step moves the center and reorders. End and cancel are built
 * from identical arguments, including the current entries and the save callback.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class RowGestureHandler(
    private val key: (Reorderable) -> String,
    private val entry: Reorderable,
    private val state: LazyListState,
    private val currentEnabledDelegate: State<Boolean>,
    private val draggedDelegate: MutableState<String?>,
    private val orderedDelegate: MutableState<List<Reorderable>>,
    private val currentCanReorderDelegate: State<(List<String>?) -> Boolean>,
    private val centerDelegate: MutableFloatState,
    private val initialDelegate: MutableState<List<Reorderable>>,
    private val currentEntriesDelegate: State<List<Reorderable>>,
    private val currentSaveDelegate: State<(List<String>) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectDragGesturesAfterLongPress calls onDragStart once after the long press, onDrag for
        // each move, and then either onDragEnd or onDragCancel.
        detectDragGesturesAfterLongPress(
            onDragStart = RowGestureStartLambda(
                key,
                entry,
                state,
                currentEnabledDelegate,
                draggedDelegate,
                orderedDelegate,
                currentCanReorderDelegate,
                centerDelegate,
                initialDelegate,
            ),
            onDragEnd = RowGestureDragEnd(
                draggedDelegate,
                currentEntriesDelegate,
                state,
                orderedDelegate,
                key,
                initialDelegate,
                currentSaveDelegate,
            ),
            onDragCancel = RowGestureDragCancel(
                draggedDelegate,
                currentEntriesDelegate,
                state,
                orderedDelegate,
                key,
                initialDelegate,
                currentSaveDelegate,
            ),
            onDrag = RowGestureDragLambda(
                key,
                entry,
                draggedDelegate,
                centerDelegate,
                state,
                orderedDelegate,
                currentCanReorderDelegate,
            ),
        )
    }
}
