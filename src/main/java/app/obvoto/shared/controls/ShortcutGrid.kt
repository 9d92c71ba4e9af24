/*
 * Lays out a list of text labels as a grid of equal-width buttons and passes the tapped label's
 * position in the list to onClick. Labels are split in list order into rows of `columns` items,
 * and each row holds buttons of weight 1. The grid also sets collection semantics: the Column
 * gives the row and column counts, and each button gives its own row and column index, so
 * accessibility services can announce where each button sits.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.CollectionInfo
import androidx.compose.ui.semantics.CollectionItemInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.collectionInfo
import androidx.compose.ui.semantics.collectionItemInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun ShortcutGrid(
    labels: List<String>,
    style: TextStyle,
    background: Color,
    foreground: Color,
    onClick: (Int) -> Unit,
    columns: Int = 3,
    minimumHeight: Dp = 72.dp,
    verticalInset: Dp = 4.dp,
) {
    // Throws IllegalArgumentException when columns is zero or negative; without it the row count
    // below would divide by zero and chunked would also reject the size.
    require(columns > 0)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics {
                // The row count uses ceiling division, so 7 labels in 3 columns gives (7 + 2) / 3
                // = 3 rows, and an empty list gives 0 rows.
                collectionInfo = CollectionInfo(
                    (labels.size + columns - 1) / columns,
                    columns,
                )
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // withIndex keeps each label's flat list index for the click callback, while row is the
        // chunk number. With 3 columns, the label at index 4 is in row 1, column 1.
        labels.withIndex().toList().chunked(columns).forEachIndexed { row, items ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // column restarts at 0 in each row, which matches the columnIndex that the
                // semantics expect.
                items.forEachIndexed { column, item ->
                    Button(
                        onClick = { onClick(item.index) },
                        modifier = Modifier
                            .weight(1f)
                            .padding(vertical = verticalInset)
                            .heightIn(min = minimumHeight)
                            .semantics(mergeDescendants = false) {
                                // The button carries the label as its spoken description.
                                contentDescription = item.value
                                collectionItemInfo = CollectionItemInfo(
                                    rowIndex = row,
                                    rowSpan = 1,
                                    columnIndex = column,
                                    columnSpan = 1,
                                )
                            },
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = background,
                            contentColor = foreground,
                        ),
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 8.dp),
                    ) {
                        // The text's semantics are cleared so a screen reader does not read the
                        // label a second time after the button's contentDescription.
                        BasicText(
                            text = item.value,
                            modifier = Modifier.clearAndSetSemantics { },
                            style = style.copy(color = foreground, textAlign = TextAlign.Center),
                        )
                    }
                }

                // Fill a short last row so its buttons keep the same width as the others.
                repeat(columns - items.size) {
                    // For 7 labels in 3 columns, the last row gets one button and two spacers, so
                    // that button still takes a third of the width.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
