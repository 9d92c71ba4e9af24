/*
 * Renders a read-only, paged preview of workbook sheets. A row of tab buttons picks a sheet. The
 * chosen sheet's rows appear 50 at a time in a horizontally scrolling grid, each prefixed with its
 * 1-based row number. Previous and Next buttons move between pages. The sheet and page indexes are
 * saved state keyed on the sheets list, so passing a different list resets both to zero, and
 * picking a tab returns to the first page.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selectableGroup
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun WorkbookPreviewContent(
    sheets: List<WorkbookPreviewSheet>,
    cellStyle: TextStyle,
    detailStyle: TextStyle,
    tabStyle: TextStyle,
    buttonStyle: TextStyle,
    primary: Color,
    outline: Color,
    buttonBackground: Color,
    buttonForeground: Color,
    cellPadding: Dp = 6.dp,
) {
    // Both indexes survive recreation through rememberSaveable, and because sheets is the remember
    // key, a new list restarts them at 0.
    var selectedSheet by rememberSaveable(sheets) { mutableIntStateOf(0) }
    var pageIndex by rememberSaveable(sheets) { mutableIntStateOf(0) }

    Column(Modifier.fillMaxWidth()) {
        if (sheets.isEmpty()) {
            BasicText("Empty workbook", style = detailStyle)
            // Leaving the Column lambda early skips the tabs, grid and paging controls, so nothing
            // below indexes into an empty list.
            return@Column
        }

        Row(
            Modifier
                .horizontalScroll(rememberScrollState())
                .semantics(mergeDescendants = false) { selectableGroup() },
        ) {
            // Each tab also sets pageIndex to 0 so a newly chosen sheet opens on its first page,
            // and its selected semantics mark the current tab within the selectableGroup row.
            sheets.forEachIndexed { index, sheet ->
                OutlinedButton(
                    onClick = {
                        selectedSheet = index
                        pageIndex = 0
                    },
                    modifier = Modifier
                        .padding(vertical = 6.dp)
                        .heightIn(min = 48.dp)
                        .semantics(mergeDescendants = false) { selected = index == selectedSheet },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = primary,
                    ),
                    border = BorderStroke(1.dp, outline),
                ) {
                    BasicText(sheet.name, style = tabStyle.copy(color = primary))
                }
            }
        }

        // The saved index is clamped to the list, so a stale value of 3 with only 2 sheets shows
        // the last sheet instead of failing.
        val currentSheet = sheets[selectedSheet.coerceIn(sheets.indices)]
        // Rows are shown in pages of 50.
        val pageCount = maxOf(1, (currentSheet.rows.size + 50 - 1) / 50)
        // With the ceiling division above, 120 rows gives (120 + 49) / 50 = 3 pages, and 0 rows
        // still gives 1, so this range is never empty; a saved pageIndex of 5 clamps to page 2.
        val boundedPage = pageIndex.coerceIn(0, pageCount - 1)
        val pageStart = boundedPage * 50
        // On page 2 of 120 rows, pageStart is 100 and take(50) returns only the remaining 20 rows.
        val pageRows = currentSheet.rows.drop(pageStart).take(50)
        // Keying on sheet and page rebuilds this subtree when either changes, so the grid gets a
        // fresh horizontal scroll state rather than the previous offset.
        key(selectedSheet, boundedPage) {
            Column(Modifier.horizontalScroll(rememberScrollState())) {
                pageRows.forEachIndexed { rowOffset, row ->
                    Row {
                        val displayRow = buildList {
                            // The number is absolute across pages: offset 0 on page 2 is labelled
                            // 101.
                            add((pageStart + rowOffset + 1).toString())
                            addAll(row)
                        }
                        // Every cell, the row number included, gets the same fixed width, so
                        // columns line up across rows regardless of content length.
                        displayRow.forEach { cell ->
                            SelectionContainer(
                                modifier = Modifier
                                    .width(140.dp)
                                    .padding(cellPadding),
                            ) {
                                BasicText(cell, style = cellStyle)
                            }
                        }
                    }
                }
            }
        }
        Row {
            // Both buttons step from boundedPage, not the raw pageIndex, so an out-of-range saved
            // value moves relative to the page actually shown.
            PagingButton(
                buttonBackground = buttonBackground,
                buttonForeground = buttonForeground,
                detailStyle = detailStyle,
                buttonStyle = buttonStyle,
                label = "Previous rows",
                enabled = boundedPage > 0,
                onClick = { pageIndex = boundedPage - 1 },
            )
            // Next stays enabled only while rows lie past this page: with 100 rows on page 1, 50 +
            // 50 < 100 is false, so it disables on the last full page.
            PagingButton(
                buttonBackground = buttonBackground,
                buttonForeground = buttonForeground,
                detailStyle = detailStyle,
                buttonStyle = buttonStyle,
                label = "Next rows",
                enabled = pageStart + 50 < currentSheet.rows.size,
                onClick = { pageIndex = boundedPage + 1 },
            )
        }
        // The footer repeats the full row count of the current sheet, not the number shown on this
        // page.
        BasicText(
            "${currentSheet.name} · ${currentSheet.rows.size} rows · Read-only values. " +
                "Formatting, charts and formula recalculation are not included.",
            style = detailStyle,
        )
    }
}

/**
 * Draws a paging button whose disabled container and text use the detail colour at 12% and 38%
 * alpha. The label colour is also set in its style, because BasicText takes its colour from that
 * style rather than from the button's content colour.
 */
@Composable
private fun PagingButton(
    buttonBackground: Color,
    buttonForeground: Color,
    detailStyle: TextStyle,
    buttonStyle: TextStyle,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = Modifier.padding(vertical = 6.dp).heightIn(min = 48.dp),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = buttonBackground,
            contentColor = buttonForeground,
            disabledContainerColor = detailStyle.color.copy(alpha = 0.12f),
            disabledContentColor = detailStyle.color.copy(alpha = 0.38f),
        ),
    ) {
        BasicText(
            label,
            style = buttonStyle.copy(
                color = if (enabled) buttonForeground else detailStyle.color.copy(alpha = 0.38f),
            ),
        )
    }
}
