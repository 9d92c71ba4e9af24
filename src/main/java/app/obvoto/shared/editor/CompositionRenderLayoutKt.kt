/*
 * Builds the grid's render layout by computing rectangles and slots for the output size and
 * pairing them by id.
 */
@file:JvmName("CompositionRenderLayoutKt")

package app.obvoto.shared.editor

import java.util.LinkedHashMap

/** Render layout in canvas pixels plus integer slots. */
fun AdjustablePipGrid.renderLayout(): CompositionRenderLayout {
    val (width, height) = outputSize()
    val rectangles = rectangles(width, height)
    val slots = slots(width, height)
    val panes = LinkedHashMap<Long, CompositionRenderPane>(rectangles.size)
    // getValue throws if an id has no slot, and the map keeps the rectangles' iteration order.
    for ((id, rectangle) in rectangles) panes[id] = CompositionRenderPane(rectangle, slots.getValue(id))
    return CompositionRenderLayout(width, height, panes)
}
