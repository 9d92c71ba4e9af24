/*
 * Measures three single-child slots at full width in a fixed order: collapse first, then footer in
 * whatever height collapse leaves, then content. ViewerBrowserBands.measure turns those heights
 * into content height and vertical offsets. The layout always takes the full maximum size.
 */
package app.obvoto.shared.screens

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints

// Slots: 0 = collapse, 1 = content, 2 = footer.
internal object ViewerBrowserLayoutMeasurePolicy : MultiContentMeasurePolicy {
    /**
     * Each slot list must hold exactly one child, or single() throws.
     */
    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        val collapseHeight = constraints.maxHeight
        val collapseWidth = constraints.maxWidth
        val collapsePlaceable =
            measurables[0]
                .single()
                .measure(
                    constraints =
                        Constraints
                            .fixedWidth(collapseWidth)
                            .copy(maxHeight = collapseHeight),
                )
        // The footer's height is capped by what collapse leaves: with maxHeight 800 and a 200-high
        // collapse, the footer gets at most 600.
        val footerPlaceable =
            measurables[2]
                .single()
                .measure(
                    constraints =
                        Constraints
                            .fixedWidth(collapseWidth)
                            .copy(maxHeight = collapseHeight - collapsePlaceable.height),
                )
        val bands =
            ViewerBrowserBands.measure(
                collapseHeight,
                collapsePlaceable.height,
                footerPlaceable.height,
            )
        // Content is measured last because its fixed height comes from the bands.
        val contentPlaceable =
            measurables[1]
                .single()
                .measure(
                    constraints =
                        Constraints.fixed(
                            width = collapseWidth,
                            height = bands.content,
                        ),
                )
        return layout(
            width = collapseWidth,
            height = collapseHeight,
        ) {
            // Later placements draw on top, so footer overlaps content, and content overlaps
            // collapse.
            collapsePlaceable.place(0, 0)
            contentPlaceable.place(0, bands.header)
            footerPlaceable.place(0, bands.footerTop)
        }
    }
}
