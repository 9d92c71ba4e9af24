/*
 * Drag-start callback for the long-press row gesture. It passes the row's key as the id to
 * startDrag along with the shared state holders, and unlike the handle's start callback it records
 * no grab offset.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

private class RowGestureStartLambda(
    private val key: (Reorderable) -> String,
    private val entry: Reorderable,
    private val state: LazyListState,
    private val currentEnabledDelegate: State<Boolean>,
    private val draggedDelegate: MutableState<String?>,
    private val orderedDelegate: MutableState<List<Reorderable>>,
    private val currentCanReorderDelegate: State<(List<String>?) -> Boolean>,
    private val centerDelegate: MutableFloatState,
    private val initialDelegate: MutableState<List<Reorderable>>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        startDrag(state, currentEnabledDelegate, draggedDelegate, orderedDelegate, key, currentCanReorderDelegate, centerDelegate, initialDelegate, key(entry))
    }
}
