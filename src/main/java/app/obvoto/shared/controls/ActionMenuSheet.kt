/*
 * Shows a modal bottom sheet of labelled actions and reports the chosen one by its index in
 * labels. A header with a close action sits above the choices, and the content scrolls vertically.
 * Both the header action and a dismiss request call onDismiss. Tapping an item only calls
 * onSelect, so the caller decides whether the sheet should also close.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Bottom-sheet menu of labelled actions with a close header action. Without [icon]
 * the labels are shown as a list of buttons; with [icon] they are shown as a grid of
 * 6 columns in wide width and 3 columns otherwise.
 */
@Composable
internal fun ActionMenuSheet(
    title: String,
    labels: List<String>,
    onDismiss: () -> Unit,
    onSelect: (Int) -> Unit,
    closeIcon: @Composable () -> Unit,
    icon: @Composable ((index: Int, Modifier) -> Unit)? = null,
) {
    // skipPartiallyExpanded opens the sheet straight to full height with no half-open step, and
    // dragHandle = null removes the grab bar above the content.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surface,
        dragHandle = null,
    ) {
        // The 16 dp start and end padding sum to the 32 dp that the grid adds back when it picks
        // its column count.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ScreenHeader(
                title,
                titleStyle = MaterialTheme.typography.headlineSmall.copy(color = MaterialTheme.colorScheme.onSurface, fontSize = 22.sp),
            ) {
                // The close action reuses onDismiss, so closing from the header takes the same
                // path as any other dismiss request.
                HeaderAction(label = "Close", onClick = onDismiss, icon = closeIcon)
            }
            if (icon == null) {
                // The position i is passed back rather than the text, so duplicate labels stay
                // distinct; an empty list leaves only the header.
                labels.forEachIndexed { i, l ->
                    Button(
                        onClick = { onSelect(i) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp)
                            .heightIn(min = 56.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.secondary,
                            contentColor = MaterialTheme.colorScheme.onSecondary,
                        ),
                    ) {
                        androidx.compose.material3.Text(l, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            } else {
                // Example of the width rule: maxWidth 580 dp plus 32 gives 612, which is at least
                // 600, so 6 columns; maxWidth 360 gives 392, so 3 columns.
                androidx.compose.foundation.layout.BoxWithConstraints {
                    // Width including the sheet's horizontal padding decides the column count
                    val cols = if (this.maxWidth + 32.dp >= 600.dp) 6 else 3
                    // chunked splits the indices into rows of cols; with 7 labels and 3 columns
                    // the rows are [0,1,2], [3,4,5] and [6].
                    androidx.compose.foundation.layout.Column {
                        (labels.indices.toList().chunked(cols)).forEach { rowIdxs ->
                            androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth()) {
                                // Each cell has weight 1f, so the cells in a row split its width
                                // equally.
                                rowIdxs.forEach { i ->
                                    androidx.compose.material3.Surface(
                                        onClick = { onSelect(i) },
                                        modifier = Modifier
                                            .weight(1f)
                                            .padding(4.dp)
                                            .heightIn(min = 88.dp),
                                        shape = RoundedCornerShape(12.dp),
                                        border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                                    ) {
                                        // The icon slot forwards this cell's index together with
                                        // the modifier supplied by IconActionContent, and maxLines
                                        // = 1 keeps each label to a single line.
                                        IconActionContent(
                                            label = labels[i],
                                            style = MaterialTheme.typography.bodySmall.copy(
                                                color = MaterialTheme.colorScheme.onSurface,
                                            ),
                                            maxLines = 1,
                                            icon = { m -> icon(i, m) },
                                        )
                                    }
                                }
                                // A short last row is filled with spacers of equal weight so its
                                // cells keep the same width as full rows. In the 7-label example,
                                // [6] gets two spacers, and full rows get none.
                                repeat(cols - rowIdxs.size) { androidx.compose.foundation.layout.Spacer(Modifier.weight(1f)) }
                            }
                        }
                    }
                }
            }
        }
    }
}
