/*
 * Lays out up to four cover composables in the grid from AlbumCoverGeometry. Each cover is
 * measured to exactly its slot size and placed at its slot offset. The measure policy is
 * remembered for each gap and cover count. The content emits one keyed box per index, so child
 * order matches the slot index.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun AlbumCoverLayout(
    count: Int,
    modifier: Modifier = Modifier,
    gap: Dp = 0.dp,
    cover: @Composable (index: Int) -> Unit,
) {
    // Counts above four are clamped because the grid has at most four cells, and a negative count
    // emits no covers.
    val coverCount = count.coerceIn(0, 4)
    val measurePolicy =
        remember(gap, coverCount) {
            MeasurePolicy { measurables, constraints ->
                val width = constraints.maxWidth
                val height = constraints.maxHeight
                val geometry =
                    AlbumCoverGeometry(
                        count = coverCount,
                        width = width,
                        height = height,
                        gap = gap.roundToPx(),
                    )
                val slots = measurables.indices.map(geometry::slot)
                val placeables =
                    measurables.mapIndexed { index, measurable ->
                        val slot = slots[index]
                        // Fixed constraints force each cover to exactly its slot size, whatever
                        // size it would prefer.
                        measurable.measure(Constraints.fixed(slot.width, slot.height))
                    }

                layout(width, height) {
                    placeables.forEachIndexed { index, placeable ->
                        placeable.placeRelative(slots[index].x, slots[index].y)
                    }
                }
            }
        }

    Layout(
        content = {
            repeat(coverCount) { index ->
                key(index) {
                    Box(Modifier.fillMaxSize()) {
                        cover(index)
                    }
                }
            }
        },
        modifier = modifier.fillMaxSize(),
        measurePolicy = measurePolicy,
    )
}
