/*
 * Graphics-layer block that, for the dragged row only, shifts the row so its center tracks the
 * drag center and makes it slightly translucent.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope

private class DragTranslationLayer(
    private val isDragging: Boolean,
    private val state: LazyListState,
    private val key: (Reorderable) -> String,
    private val entry: Reorderable,
    private val centerDelegate: MutableFloatState,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        if (isDragging) {
            val info = state.layoutInfo.visibleItemsInfo
                .firstOrNull { it.key == key(entry) }
            graphicsLayer.translationY = if (info == null) {
                0f
            } else {
                // Moves the row from its laid-out center to the drag center. For example, offset
                // 100 and size 60 give a center of 130, so a drag center of 180 shifts the row
                // down by 50.
                centerOf(centerDelegate) - (info.offset + info.size / 2f)
            }
            graphicsLayer.alpha = 0.92f
        }
    }
}
