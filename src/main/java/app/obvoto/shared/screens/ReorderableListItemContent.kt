/*
 * Renders one row of a reorderable lazy list for the item at a given index, standing in for the
 * item lambda that a lazy list calls for each position. Every row built from the same instance
 * shares the drag state holders (dragged key, ordered copy, center, initial), so a drag started in
 * one row is seen by all rows. Plain flags are read when the row composes, while the current*
 * states let long-lived gesture code read the latest values.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.zIndex

/**
 * Item content of the reorderable list: one row holding the entry content and its reorder handle.
 */
class ReorderableListItemContent<T>(
    private val items: List<T>,
    private val key: (T) -> Any,
    private val reorderEnabled: Boolean,
    private val canReorder: (T) -> Boolean,
    private val dragRowOnLongPress: Boolean,
    private val currentEnabled: State<Boolean>,
    private val currentCanReorder: State<(T) -> Boolean>,
    private val listState: LazyListState,
    private val currentEntries: State<List<T>>,
    private val currentSave: State<(List<T>) -> Unit>,
    private val handleAlignment: Alignment.Vertical,
    private val dragged: MutableState<Any?>,
    private val ordered: MutableState<List<T>?>,
    private val center: MutableFloatState,
    private val initial: MutableState<Int?>,
    private val handleAtStart: Boolean,
    private val content: @Composable RowScope.(T, Boolean) -> Unit,
    private val onReorder: (T) -> Unit,
    private val showReorderHandle: Boolean,
    private val showLockedHandles: Boolean,
    private val handleDescription: (T) -> String,
    private val moveUpLabel: String,
    private val moveDownLabel: String,
    private val listCoordinates: MutableState<LayoutCoordinates?>,
    private val handleIcon: @Composable () -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * The index must lie within items, or the lookup below throws.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val entryKey = key(item)
        // Rows are matched to the drag by key rather than by index, so the dragged row is still
        // recognized as items shift. Because key returns a non-null value, a null dragged value,
        // meaning no drag, matches no row.
        val isDragged = dragged.value == entryKey
        // Uses the values captured at construction. For example, reorderEnabled true but
        // canReorder(item) false gives canDrag false, so the row gets no long-press gesture.
        val canDrag = reorderEnabled && canReorder(item)
        // Rows that cannot be dragged, or whose dragging is left to the handle alone, get the
        // empty Modifier, so then() below adds nothing.
        val rowGesture =
            if (canDrag && dragRowOnLongPress) {
                // pointerInput restarts its gesture block whenever entryKey or reorderEnabled
                // changes, which drops any gesture in progress on this row.
                Modifier.pointerInput(
                    entryKey,
                    reorderEnabled,
                    remember(currentEnabled, key, currentCanReorder, listState, item, currentEntries, currentSave) {
                        // The handler is rebuilt only when a remember input changes. dragged,
                        // ordered, center and initial are passed as state holders, so later writes
                        // reach the running handler without a rebuild.
                        RowGestureHandler<T>(
                            key = key,
                            item = item,
                            listState = listState,
                            currentEnabled = currentEnabled,
                            dragged = dragged,
                            ordered = ordered,
                            currentCanReorder = currentCanReorder,
                            center = center,
                            initial = initial,
                            currentEntries = currentEntries,
                            currentSave = currentSave,
                        )
                    },
                )
            } else {
                Modifier
            }
        // zIndex 1 lifts the dragged row above its neighbours, so it draws over them while it
        // moves.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .zIndex(if (isDragged) 1f else 0f)
                    .graphicsLayer(
                        remember(isDragged, listState, key, item) {
                            // center is passed as the state object rather than its value, so it
                            // need not be a remember key for the block to see updated offsets.
                            DraggedLayerBlock(isDragged, listState, key, item, center)
                        },
                    )
                    .then(rowGesture),
            verticalAlignment = handleAlignment,
        ) {
            // Exactly one Handle is emitted per row: before the content when handleAtStart is
            // true, after it otherwise.
            if (handleAtStart) {
                Handle(
                    onReorder = onReorder,
                    showReorderHandle = showReorderHandle,
                    canReorder = canReorder,
                    item = item,
                    showLockedHandles = showLockedHandles,
                    key = key,
                    handleDescription = handleDescription,
                    canDrag = canDrag,
                    currentEnabled = currentEnabled,
                    currentCanReorder = currentCanReorder,
                    moveUpLabel = moveUpLabel,
                    listState = listState,
                    currentSave = currentSave,
                    moveDownLabel = moveDownLabel,
                    reorderEnabled = reorderEnabled,
                    currentEntries = currentEntries,
                    dragged = dragged,
                    ordered = ordered,
                    center = center,
                    initial = initial,
                    listCoordinates = listCoordinates,
                    handleIcon = handleIcon,
                )
            }
            // The Boolean is true while any row is being dragged, not only this one.
            content(item, dragged.value != null)
            if (!handleAtStart) {
                // Takes the same arguments as the leading handle; only its place in the Row
                // differs.
                Handle(
                    onReorder = onReorder,
                    showReorderHandle = showReorderHandle,
                    canReorder = canReorder,
                    item = item,
                    showLockedHandles = showLockedHandles,
                    key = key,
                    handleDescription = handleDescription,
                    canDrag = canDrag,
                    currentEnabled = currentEnabled,
                    currentCanReorder = currentCanReorder,
                    moveUpLabel = moveUpLabel,
                    listState = listState,
                    currentSave = currentSave,
                    moveDownLabel = moveDownLabel,
                    reorderEnabled = reorderEnabled,
                    currentEntries = currentEntries,
                    dragged = dragged,
                    ordered = ordered,
                    center = center,
                    initial = initial,
                    listCoordinates = listCoordinates,
                    handleIcon = handleIcon,
                )
            }
        }
    }
}
