/*
 * Lays out three slots filling the incoming maximum size: a start strip at the left, an end strip
 * after the start and center regions from ViewerGestureRegions.fixedEdges, and a full-size
 * feedback layer. The policy reads children by position, so the content order in Layout must match
 * indices 0, 1 and 2.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

import app.obvoto.shared.gestures.ViewerGestureRegions

@Composable
internal fun ViewerGestureOverlay(
    modifier: Modifier,
    edgeWidth: Dp,
    start: @Composable () -> Unit,
    end: @Composable () -> Unit,
    feedback: @Composable () -> Unit,
) {
    // Rebuilt only when edgeWidth changes; width and height are reread on each measure pass.
    val policy =
        remember(edgeWidth) {
            MeasurePolicy { measurables, constraints ->
                val width = constraints.maxWidth
                val height = constraints.maxHeight
                val edges =
                    ViewerGestureRegions.fixedEdges(width, edgeWidth.roundToPx())
                // Fixed constraints force each slot to its exact region size regardless of what
                // its content asks for.
                val startPlaceable =
                    measurables[0].measure(
                        Constraints.fixed(edges.start, height),
                    )
                val endPlaceable =
                    measurables[1].measure(
                        Constraints.fixed(edges.end, height),
                    )
                val feedbackPlaceable =
                    measurables[2].measure(
                        Constraints.fixed(width, height),
                    )

                // The end region follows the start and center regions; feedback covers the whole area.
                layout(width, height) {
                    startPlaceable.placeRelative(0, 0)
                    // For example, a start of 48 and a center of 904 put the end strip at x 952;
                    // placeRelative mirrors positions in right-to-left layouts.
                    endPlaceable.placeRelative(edges.start + edges.center, 0)
                    // Placed last, so it draws over both strips.
                    feedbackPlaceable.placeRelative(0, 0)
                }
            }
        }

    // Each Box wraps one slot, so exactly three measurables reach the policy.
    Layout(
        content = {
            Box(contentAlignment = Alignment.TopStart) { start() }
            Box(contentAlignment = Alignment.TopStart) { end() }
            Box(contentAlignment = Alignment.Center) { feedback() }
        },
        modifier = modifier,
        measurePolicy = policy,
    )
}
