/*
 * Drag-start callback for a row's handle. It hands the start to startDrag with this row's id, then
 * records where on the handle the touch landed, so later drag events can keep the handle's center
 * under the finger.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.jvm.internal.Ref

private class HandleDragStartLambda(
    private val id: String,
    private val grabOffset: Ref.FloatRef,
    private val handleCoordinates: MutableState<LayoutCoordinates?>,
    private val state: LazyListState,
    private val currentEnabledDelegate: State<Boolean>,
    private val draggedDelegate: MutableState<String?>,
    private val orderedDelegate: MutableState<List<Reorderable>>,
    private val key: (Reorderable) -> String,
    private val currentCanReorderDelegate: State<(List<String>?) -> Boolean>,
    private val centerDelegate: MutableFloatState,
    private val initialDelegate: MutableState<List<Reorderable>>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        startDrag(
            state,
            currentEnabledDelegate,
            draggedDelegate,
            orderedDelegate,
            key,
            currentCanReorderDelegate,
            centerDelegate,
            initialDelegate,
            id,
        )
        // Vertical distance between the touch point and the handle's center.
        grabOffset.element = offset.y - (handleCoordinates.value?.size?.height ?: 0) / 2f
    }
}
