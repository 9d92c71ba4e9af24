/*
 * Renders a lazy vertical list that keeps its own working copy of the entries, so rows can move
 * during a drag, an arrow-key press or an accessibility action before the caller is told. Drags
 * start with a long press on the row or by dragging the handle; both paths set a shared pointer
 * position in list coordinates that reorderAtPointer compares against the visible item bounds. A
 * finished drag reports the new key order only if it differs from the order when the drag began,
 * while single steps report at once. Every move first pins the viewport so the list does not
 * scroll to follow the moved row.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Vertical list whose rows can be reordered by dragging, with the keyboard (Ctrl + arrow keys) or via accessibility actions. */
@Composable
fun <T> ReorderableList(entries: List<T>, key: (T) -> String,
    title: (T) -> String, modifier: Modifier = Modifier, reorderEnabled: Boolean = false, onReorder: ((List<String>) -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(0.dp), handleAlignment: Alignment.Vertical = Alignment.CenterVertically,
    handleIcon: @Composable () -> Unit = {}, onDragStateChanged: (Boolean) -> Unit = {}, canReorder: (T) -> Boolean = { true },
    showReorderHandle: Boolean = true, handleAtStart: Boolean = false, showLockedHandles: Boolean = false,
    dragRowOnLongPress: Boolean = true,
    handleDescription: (T) -> String = { "Reorder ${title(it)}" }, moveUpLabel: String = "Move up", moveDownLabel: String = "Move down",
    content: @Composable RowScope.(T, Boolean) -> Unit) {
    val state = rememberLazyListState()
    val coords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Working order shown by the list; it is replaced by entries whenever they change or
    // reordering is switched off.
    val order = remember { mutableStateOf(entries) }
    val active = remember { mutableStateOf<String?>(null) }
    // Vertical pointer position in the list's coordinate space, compared against item offsets from
    // the layout info.
    val pointer = remember { mutableFloatStateOf(0f) }
    // Key order captured at drag start, so stop can tell whether anything actually moved.
    val initial = remember { mutableStateOf(emptyList<String>()) }
    // Updated-state holders let gesture detectors and effects started earlier read the latest
    // callbacks and flags without restarting.
    val save = rememberUpdatedState(onReorder)
    val drag = rememberUpdatedState(onDragStateChanged)
    val guard = rememberUpdatedState(canReorder)
    val currentEntries = rememberUpdatedState(entries)
    val enabled = rememberUpdatedState(reorderEnabled)
    val dragging = active.value != null
    // Reports each change of drag state; on dispose during a drag it reports false so the caller
    // is not left believing a drag is still running.
    DisposableEffect(dragging) { drag.value(active.value != null); onDispose { if (active.value != null) drag.value(false) } }
    LaunchedEffect(entries, reorderEnabled) {
        // Any outside change to entries, or disabling reordering, drops an ongoing drag and resets
        // the working order.
        if (entries != order.value || !reorderEnabled) { if (entries != order.value) state.keepViewport(entries.size); active.value = null; order.value = entries }
    }
    fun reorderAtPointer() {
        val id = active.value ?: return
        // Only a reorderable row other than the dragged one, whose span contains the pointer, can
        // be a target.
        val target = state.layoutInfo.visibleItemsInfo.firstOrNull { item ->
            item.key != id && order.value.any { key(it) == item.key && guard.value(it) } && pointer.floatValue in item.offset.toFloat()..(item.offset + item.size).toFloat()
        } ?: return
        val from = order.value.indexOfFirst { key(it) == id }
        val to = order.value.indexOfFirst { key(it) == target.key }
        val dragged = state.layoutInfo.visibleItemsInfo.firstOrNull { it.key == id } ?: return
        val requiredPointer = dragged.offset + dragged.size / 2f
        val belowMidpoint = pointer.floatValue > requiredPointer
        // Skips while layout info still lags behind the last move, and swaps only after the
        // pointer passes the dragged row's midpoint toward the target. For example, a dragged row
        // at offset 200 with size 100 has midpoint 250, so a pointer at 320 over the next row
        // moves it down.
        if (dragged.index != from || target.index != to || !((to > from && belowMidpoint) || (to < from && !belowMidpoint))) return
        state.keepViewport(order.value.size)
        order.value = order.value.toMutableList().apply { add(to, removeAt(from)) }
    }
    fun stop(cancelled: Boolean) {
        if (active.value == null) return; active.value = null
        // Cancelling restores the caller's entries instead of the dragged order.
        if (cancelled) { state.keepViewport(currentEntries.value.size); order.value = currentEntries.value; return }
        if (order.value.map(key) != initial.value) save.value?.invoke(order.value.map(key))
    }
    fun start(id: String) {
        // Ignored when disabled, when a drag is already running, or when the row is missing or
        // locked.
        if (!enabled.value || active.value != null || order.value.none { key(it) == id && guard.value(it) }) return
        // The row must be visible, since its offset seeds the pointer at its centre.
        val dragged = state.layoutInfo.visibleItemsInfo.firstOrNull { it.key == id } ?: return
        active.value = id
        pointer.floatValue = dragged.offset + dragged.size / 2f
        initial.value = order.value.map(key)
    }
    // Finds the nearest reorderable row in the given direction, skipping locked ones. With [A,
    // locked B, C], stepping C up targets index 0 and gives [C, A, B].
    fun targetForStep(id: String, direction: Int) = if (!enabled.value || active.value != null) null else
        order.value.indexOfFirst { key(it) == id }.takeIf { it >= 0 && guard.value(order.value[it]) }?.let { from ->
            (if (direction < 0) (from - 1 downTo 0) else (from + 1..order.value.lastIndex)).firstOrNull { guard.value(order.value[it]) }
        }

    fun step(id: String, direction: Int): Boolean {
        val target = targetForStep(id, direction) ?: return false
        val from = order.value.indexOfFirst { key(it) == id }
        state.keepViewport(order.value.size)
        order.value = order.value.toMutableList().apply { add(target, removeAt(from)) }
        // Keyboard and accessibility moves are reported immediately, unlike drags.
        save.value?.invoke(order.value.map(key))
        return true
    }
    // Auto-scrolls while the dragged row is held near the top or bottom edge of the viewport.
    LaunchedEffect(active.value) {
        if (active.value == null) return@LaunchedEffect
        while (isActive) {
            val info = state.layoutInfo
            // Within 64 px of either viewport edge the list scrolls 12 px about every 16 ms; rows
            // then move under the stationary pointer, so the target is re-evaluated.
            val delta = when { pointer.floatValue < info.viewportStartOffset + 64f -> -12f; pointer.floatValue > info.viewportEndOffset - 64f -> 12f; else -> 0f }
            if (delta != 0f) { state.scrollBy(delta); reorderAtPointer() }
            delay(16)
        }
    }
    // The list's coordinates let handle-local drag positions be converted into list space.
    LazyColumn(modifier.onGloballyPositioned { coords.value = it }, state = state, contentPadding = contentPadding) { items(order.value, key = { key(it) }) { item ->
        val id = key(item); val isDragged = id == active.value
        // Row-wide long-press dragging adds each vertical drag delta to the pointer.
        Row(if (dragRowOnLongPress && onReorder != null && reorderEnabled) Modifier.fillMaxWidth().pointerInput(id) {
                detectDragGesturesAfterLongPress(onDragStart = { start(id) }, onDragEnd = { stop(false) }, onDragCancel = { stop(true) },
                    onDrag = { change, dragAmount -> change.consume(); pointer.floatValue += dragAmount.y; reorderAtPointer() })
            } else Modifier.fillMaxWidth(), verticalAlignment = handleAlignment) {
            @Composable
            fun Handle(interactive: Boolean) {
                // No handle appears without a callback or while disabled; locked rows show one
                // only when showLockedHandles is set, and then it is not interactive.
                if (onReorder == null || !reorderEnabled || !(canReorder(item) || showLockedHandles)) return
                // rowHeld remembers which arrow key has already moved this row during the current
                // press.
                val rowHeld = remember(id) { mutableStateOf<Key?>(null) }; val rowCoords = remember(id) { mutableStateOf<LayoutCoordinates?>(null) }
                val described = Modifier.size(48.dp, 56.dp).semantics {
                    contentDescription = handleDescription(item)
                    // An action is offered only when its step has a valid target.
                    if (interactive) customActions = listOfNotNull(
                        targetForStep(id, -1)?.let { CustomAccessibilityAction(moveUpLabel) { step(id, -1) } },
                        targetForStep(id, 1)?.let { CustomAccessibilityAction(moveDownLabel) { step(id, 1) } })
                }
                // Losing focus clears the held key so the next press is handled again.
                val gestures = if (interactive) Modifier.onFocusChanged { if (!it.isFocused) rowHeld.value = null }.onKeyEvent { event ->
                    val direction = when (event.key) { Key.DirectionUp -> -1; Key.DirectionDown -> 1; else -> return@onKeyEvent false }
                    if (event.type == KeyEventType.KeyUp && rowHeld.value == event.key) { rowHeld.value = null; return@onKeyEvent true }
                    // A held key repeats KeyDown; the row moves only once per press.
                    if (event.isCtrlPressed && event.type == KeyEventType.KeyDown) {
                        // Repeats of a held key are consumed without moving; a failed step returns
                        // false so the event can propagate.
                        if (rowHeld.value == event.key) true
                        else if (step(id, direction)) { rowHeld.value = event.key; true } else false
                    } else false }
                    .focusable()
                    .onGloballyPositioned { rowCoords.value = it }
                    .pointerInput(id, dragRowOnLongPress) {
                        // Distance of the grab point from the handle's vertical centre.
                        var grabOffset = 0f
                        // The grab point's distance from the handle centre keeps the row from
                        // jumping. With a 100 px handle grabbed at y = 80, grabOffset is 30.
                        detectDragGestures(onDragStart = { offset -> start(id); grabOffset = offset.y - (rowCoords.value?.size?.height ?: 0) / 2f },
                            onDragEnd = { stop(false) }, onDragCancel = { stop(true) },
                            onDrag = { change, _ ->
                                val list = coords.value; val handle = rowCoords.value
                                if (active.value == id && list != null && handle != null) {
                                    change.consume()
                                    pointer.floatValue = list.localPositionOf(handle, change.position).y - grabOffset
                                    reorderAtPointer()
                                }
                            })
                    } else Modifier
                Box(described.then(gestures), contentAlignment = Alignment.Center) { handleIcon() }
            }
            if (showReorderHandle && handleAtStart) Handle(canReorder(item))
            content(item, isDragged)
            if (showReorderHandle && !handleAtStart) Handle(canReorder(item))
        }
    } }
}

/**
 * Re-requests the current first visible item and offset, clamped to the list size, so the list
 * keeps its position instead of following a moved keyed row.
 */
private fun LazyListState.keepViewport(count: Int) {
    if (count <= 0) return
    val clampedIndex = firstVisibleItemIndex.coerceAtMost(count - 1)
    requestScrollToItem(clampedIndex, firstVisibleItemScrollOffset)
}
