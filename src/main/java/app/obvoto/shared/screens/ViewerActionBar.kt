/*
 * Lays out a horizontal bar of indexed items in one of two modes. Without a minimum cell width,
 * participating items are spread evenly across the available width. With one, each participating
 * cell gets an equal share of a row that is at least that many cells wide. The caller supplies the
 * item slot, a predicate choosing which indices take part, and an optional ScrollState that lets a
 * row wider than the bar scroll horizontally.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun ViewerActionBar(
    itemCount: Int,
    modifier: Modifier = Modifier,
    scrollState: ScrollState? = null,
    minimumCellWidth: Dp = Dp.Unspecified,
    participatesInLayout: (Int) -> Boolean = { true },
    item: @Composable (Int) -> Unit,
) {
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // Dp.Unspecified is backed by NaN, so NaN here means the caller gave no minimum width.
        val measured = !minimumCellWidth.value.isNaN()
        // With a minimum cell width the row is at least wide enough for every participating
        // cell; otherwise it fills the available width and spreads the items evenly.
        val columnCount = if (measured) {
            (0 until itemCount).count(participatesInLayout)
        } else {
            0
        }
        val minimumRowWidth = if (measured) {
            minimumCellWidth * columnCount
        } else {
            maxWidth
        }
        // Example: 5 items, 4 participating, 80.dp minimum gives 320.dp; a 300.dp bar then scrolls
        // a 320.dp row, while a 400.dp bar keeps 400.dp.
        val rowWidth = maxOf(maxWidth, minimumRowWidth)
        // Scrolling wraps the fixed width, so the content may be wider than the visible bar.
        val rowModifier = if (measured) {
            (if (scrollState != null) Modifier.horizontalScroll(scrollState) else Modifier)
                .width(rowWidth)
        } else {
            Modifier
                .fillMaxWidth()
                .then(if (scrollState != null) Modifier.horizontalScroll(scrollState) else Modifier)
        }

        Row(
            modifier = rowModifier,
            horizontalArrangement = if (measured) Arrangement.Start else Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In measured mode every index gets a Box; otherwise only participating items are
            // emitted.
            repeat(itemCount) { index ->
                if (measured) {
                    Box(
                        // Non-participating items keep their slot but take no width.
                        modifier = if (participatesInLayout(index)) {
                            // Equal weights split rowWidth evenly, so each participating cell is
                            // at least minimumCellWidth wide.
                            Modifier.weight(1f)
                        } else {
                            Modifier.width(0.dp)
                        },
                        contentAlignment = Alignment.Center,
                    ) {
                        item(index)
                    }
                } else if (participatesInLayout(index)) {
                    item(index)
                }
            }
        }
    }
}
