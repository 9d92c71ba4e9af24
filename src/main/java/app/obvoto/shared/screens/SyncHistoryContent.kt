/*
 * Builds and draws a sync history list. syncHistoryRows flattens run summaries, plus an optional
 * block of file receipts, into an ordered list of SyncHistoryRow values. SyncHistoryList shows
 * those rows in a LazyColumn and hands each one to SyncHistoryRowContent, which chooses the layout
 * by row type. Receipt rows carry only an index, so the caller supplies receiptKey to identify
 * each receipt, receipt to draw it, and older to load earlier files. SyncHistoryReceiptCard stacks
 * a title and three caller slots on a rounded surface.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import app.obvoto.shared.controls.SettingsSectionHeading

/**
 * The receipt section appears only when receiptCount is non-null, and it always ends with the RUN
 * SUMMARIES heading. For example, receiptCount = 2, olderAvailable = true, no error and one run
 * give FILE HISTORY, Receipt(0), Receipt(1), Older, RUN SUMMARIES, Run. A negative count adds no
 * receipts and no empty note.
 */
internal fun syncHistoryRows(
    runs: List<SyncHistoryRun>,
    receiptCount: Int? = null,
    olderAvailable: Boolean = false,
    receiptError: String? = null,
): List<SyncHistoryRow> {
    val firstPage = buildList {
        if (receiptCount != null) {
            add(SyncHistoryRow.Heading("FILE HISTORY"))
            repeat(receiptCount) { add(SyncHistoryRow.Receipt(it)) }
            if (olderAvailable) add(SyncHistoryRow.Older)
            // When both apply, the error note wins, so a zero count with an error shows only the
            // error.
            when {
                receiptError != null -> add(SyncHistoryRow.Note(receiptError))
                receiptCount == 0 -> add(SyncHistoryRow.Note("Individual file receipts appear here as transfers start and finish. Each records its source, destination, and verification result."))
            }
            add(SyncHistoryRow.Heading("RUN SUMMARIES"))
        }
        // This note does not depend on the receipt section, so it can follow the RUN SUMMARIES
        // heading.
        if (runs.isEmpty()) add(SyncHistoryRow.Note("No sync history yet. Completed, stopped and failed runs appear here."))
        runs.forEach { add(SyncHistoryRow.Run(it)) }
    }
    return firstPage
}

@Composable
fun SyncHistoryList(
    rows: List<SyncHistoryRow>,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    sectionStyle: TextStyle,
    dividerColor: Color,
    receiptKey: (Int) -> String = { it.toString() },
    older: () -> Unit = {},
    header: (@Composable () -> Unit)? = null,
    receipt: @Composable (Int) -> Unit = {},
) {
    // The same state goes to syncWheel and to LazyColumn, so both act on one scroll position.
    val listState = rememberLazyListState()
    LazyColumn(
        modifier = modifier.syncWheel(listState),
        state = listState,
        contentPadding = contentPadding,
        verticalArrangement = verticalArrangement,
    ) {
        header?.let { item(key = "header") { it() } }
        // Receipts are keyed through receiptKey and headings by title, so those items keep their
        // identity when rows shift. Notes and runs fall back to their position. LazyColumn needs
        // unique keys, so receiptKey results and heading titles must not repeat.
        val rowKey: (Int, SyncHistoryRow) -> Any = { index, row ->
            when (row) {
                is SyncHistoryRow.Receipt -> "file:${receiptKey(row.index)}"
                is SyncHistoryRow.Heading -> "heading:${row.title}"
                SyncHistoryRow.Older -> "older"
                else -> "row:$index"
            }
        }
        itemsIndexed(
            rows,
            key = rowKey,
        ) { _, row ->
            SyncHistoryRowContent(row, titleStyle, detailStyle, sectionStyle, dividerColor, older, receipt)
        }
    }
}

@Composable
private fun SyncHistoryRowContent(
    row: SyncHistoryRow,
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    sectionStyle: TextStyle,
    dividerColor: Color,
    older: () -> Unit = {},
    receipt: @Composable (Int) -> Unit = {},
) {
    when (row) {
        is SyncHistoryRow.Heading -> SettingsSectionHeading(
            title = row.title,
            style = sectionStyle,
        )
        is SyncHistoryRow.Note -> BasicText(
            text = row.message,
            style = titleStyle,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        )
        // This button runs the caller's older callback. It does not change rows itself.
        SyncHistoryRow.Older -> SyncPairCommandButton(
            command = SyncPairCommand("Show older files", onClick = older),
            textStyle = sectionStyle,
        )
        is SyncHistoryRow.Receipt -> receipt(row.index)
        is SyncHistoryRow.Run -> {
            val run = row
            // A run without detail gets no minimum height or padding. A run with detail gets at
            // least 56dp of height and 8dp of padding.
            Column(
                modifier = Modifier.fillMaxWidth().then(
                    if (run.value.detail == null) Modifier else Modifier.heightIn(min = 56.dp).padding(8.dp),
                ),
                verticalArrangement = Arrangement.Top,
            ) {
                BasicText(run.value.title, style = titleStyle)
                run.value.detail?.let { BasicText(it, style = detailStyle) }
            }
            // The divider sits outside the Column, so it spans the row beneath the padded text.
            HorizontalDivider(color = dividerColor)
        }
    }
}

/**
 * Lays out the title, then the source, destination and recovery slots, in that order, inside a
 * rounded card with vertical spacing.
 */
@Composable
fun SyncHistoryReceiptCard(
    title: String,
    style: TextStyle,
    background: Color,
    source: @Composable () -> Unit,
    destination: @Composable () -> Unit,
    recovery: @Composable () -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = background,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
    ) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            BasicText(title, style = style)
            source(); destination(); recovery()
        }
    }
}
