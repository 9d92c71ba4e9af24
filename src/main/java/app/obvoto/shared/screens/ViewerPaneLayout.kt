/*
 * Arranges a first pane, an optional second pane with a divider, and an optional bottom settings
 * control along one axis: vertical when stacked, horizontal otherwise. The composable builds a
 * slot list whose length depends on enabled and retainHiddenPane. A multi-content measure policy
 * reads those slots by index, so the order first, second, divider, settings must hold. Sizes come
 * from ViewerSplitGeometry.measure, and each measure pass reports the resizable extent through
 * onResizableExtent so callers can turn drag deltas into fractions.
 */
package app.obvoto.shared.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.min

/**
 * Lays out two resizable panes around a divider, with an optional bottom settings slot
 * drawn above them.
 */
@Composable
internal fun ViewerPaneLayout(
    enabled: Boolean,
    stacked: Boolean,
    firstFraction: Float,
    swapped: Boolean,
    modifier: Modifier = Modifier,
    retainHiddenPane: Boolean = false,
    onResizableExtent: (Int) -> Unit = {},
    first: @Composable () -> Unit,
    second: @Composable () -> Unit,
    divider: @Composable () -> Unit,
    bottomSettings: (@Composable () -> Unit)? = null,
) {
    // The second pane and divider stay composed while the split is shown or retainHiddenPane is set.
    val includeAllSlots = enabled || retainHiddenPane
    // Settings joins only when enabled, which also makes includeAllSlots true, so it always lands
    // at index 3 after the three pane slots.
    val paneContent = listOf(first, second, divider).take(if (includeAllSlots) 3 else 1) +
        listOfNotNull(if (enabled) bottomSettings else null)
    // Every input the policy reads is a key, so a new onResizableExtent lambda instance also
    // rebuilds the policy.
    val measurePolicy = remember(stacked, enabled, firstFraction, swapped, includeAllSlots, onResizableExtent) {
        object : MultiContentMeasurePolicy {
            override fun MeasureScope.measure(
                slots: List<List<Measurable>>,
                constraints: Constraints,
            ): MeasureResult {
                val maxWidth = constraints.maxWidth
                val maxHeight = constraints.maxHeight
                val totalExtent = if (stacked) maxHeight else maxWidth
                // Example: 1000 px wide with a 56 px divider and fraction 0.3 gives first 300,
                // divider 56 and second 700; the divider is not subtracted and overlaps the
                // boundary.
                val bounds = if (enabled) {
                    ViewerSplitGeometry.measure(
                        extent = totalExtent,
                        divider = ViewerSplitGeometry.DIVIDER_DP.dp.roundToPx(),
                        fraction = firstFraction,
                    )
                } else {
                    // With the split off, the first pane takes the whole extent, and any retained
                    // second pane or divider gets zero size along the axis.
                    ViewerSplitGeometry.Bounds(totalExtent, 0, 0)
                }
                val isSwapped = enabled && swapped
                // Swapping trades extents only while the boundary stays at bounds.first, so in the
                // example the first pane becomes 700 px at offset 300 and the second 300 px at
                // offset 0.
                val firstExtent = if (isSwapped) bounds.second else bounds.first
                val secondExtent = if (isSwapped) bounds.first else bounds.second
                val firstPlaceable = slots[0].single()
                    .measure(sizeFor(stacked, maxWidth, maxHeight, firstExtent))
                val secondPlaceable = if (includeAllSlots) {
                    slots[1].single()
                        .measure(sizeFor(stacked, maxWidth, maxHeight, secondExtent))
                } else {
                    null
                }
                // The divider is fixed to bounds.divider along the axis and to at most 64 dp
                // across it.
                val dividerSizeCap = 64.dp.roundToPx()
                val dividerPlaceable = if (includeAllSlots) {
                    slots[2].single().measure(
                        if (stacked) {
                            Constraints.fixed(min(maxWidth, dividerSizeCap), bounds.divider)
                        } else {
                            Constraints.fixed(bounds.divider, min(maxHeight, dividerSizeCap))
                        },
                    )
                } else {
                    null
                }

                val settingsWidth = min(maxWidth, 48.dp.roundToPx())
                val settingsHeight = min(maxHeight, 64.dp.roundToPx())
                val settings = slots.getOrNull(3)?.single()?.measure(
                    Constraints.fixed(
                        width = settingsWidth,
                        height = settingsHeight,
                    ),
                )
                // This always equals totalExtent, because second is computed as extent minus
                // first.
                onResizableExtent(bounds.first + bounds.second)

                return layout(maxWidth, maxHeight) {
                    settings?.let { placeable ->
                        val center = if (stacked) maxWidth / 2 else bounds.first
                        // Centered on the split side by side, on the layout when stacked, and kept inside the width.
                        val settingsOffset = (center - placeable.width / 2)
                            .coerceIn(0, maxWidth - placeable.width)
                        // With zIndex 2, settings draws over the divider (1) and both panes (0).
                        place(
                            placeable,
                            settingsOffset,
                            maxHeight - placeable.height,
                            zIndex = 2f,
                        )
                    }
                    placeAt(firstPlaceable, stacked, if (isSwapped) bounds.first else 0)
                    secondPlaceable?.let { placeAt(it, stacked, if (isSwapped) 0 else bounds.first) }
                    // Centers the divider on the boundary, 300 - 56 / 2 = 272 in the example,
                    // clamped so it stays inside the extent.
                    val dividerOffset = (bounds.first - bounds.divider / 2)
                        .coerceIn(0, totalExtent - bounds.divider)
                    dividerPlaceable?.let { placeable ->
                        place(
                            placeable,
                            if (stacked) (maxWidth - placeable.width) / 2 else dividerOffset,
                            if (stacked) dividerOffset else (maxHeight - placeable.height) / 2,
                            zIndex = 1f,
                        )
                    }
                }
            }
        }
    }
    Layout(contents = paneContent, modifier = modifier, measurePolicy = measurePolicy)
}

/**
 * Fixes a pane to the full cross size and to the given extent along the split axis.
 */
private fun sizeFor(
    stacked: Boolean,
    maxWidth: Int,
    maxHeight: Int,
    extent: Int,
): Constraints =
    if (stacked) Constraints.fixed(maxWidth, extent) else Constraints.fixed(extent, maxHeight)

/**
 * Offsets along y when stacked and along x otherwise, with the other coordinate at 0.
 */
private fun Placeable.PlacementScope.placeAt(
    placeable: Placeable,
    stacked: Boolean,
    offset: Int,
) {
    place(placeable, if (stacked) 0 else offset, if (stacked) offset else 0)
}

private fun Placeable.PlacementScope.place(placeable: Placeable, x: Int, y: Int, zIndex: Float = 0f) =
    placeable.place(x, y, zIndex)
