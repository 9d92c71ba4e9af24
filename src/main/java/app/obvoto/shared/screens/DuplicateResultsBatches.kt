/*
 * Renders the duplicate-results batch strip and the section heading above the results, and turns
 * mouse-wheel input into horizontal strip scrolling. The strip walks a list of rows, each pointing
 * either at an ad slot or at an index into batches, so the two lists must stay in step. The wheel
 * handler runs as a pointer-input loop tied to the strip's LazyListState and moves it directly.
 * The heading picks its title and hint texts from three flags.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.iso.gk.utils.DuplicateResultAdRows

@Composable
internal fun DuplicateResultsBatchStrip(
    batches: List<DuplicateResultBatch>,
    rows: List<DuplicateResultAdRows.Row>,
    onAllResults: () -> Unit,
    onBatch: (String) -> Unit,
    pinnedJump: Boolean = false,
    advertisement: @Composable (adSlot: Int) -> Unit,
) {
    val listState = rememberLazyListState()
    // One wheel step is 64dp in pixels for the current density, e.g. 128 px at density 2. It is
    // also a pointerInput key, so a density change restarts the handler.
    val wheelScrollPixels = with(LocalDensity.current) { 64.dp.toPx() }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When pinned, the button sits outside the lazy row at a fixed width, so it stays visible
        // while the strip scrolls. Otherwise it becomes the first scrollable item.
        if (pinnedJump) {
            OutlinedButton(
                onClick = onAllResults,
                modifier = Modifier.width(136.dp),
            ) { Text("All results", maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        LazyRow(
            modifier = Modifier
                .weight(1f)
                .semantics { contentDescription = "Scan batches, swipe left or right" }
                .pointerInput(listState, wheelScrollPixels) {
                    awaitPointerEventScope { handleWheelScroll(listState, wheelScrollPixels) }
                },
            state = listState,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!pinnedJump) {
                item(key = "all-results") {
                    OutlinedButton(onClick = onAllResults) { Text("All results") }
                }
            }
            // A row with a non-negative adSlot is keyed by its slot and any other row by its batch
            // id. All keys must therefore be unique across rows, and batchIndex must be a valid
            // index into batches.
            items(rows.size, key = { index ->
                val row = rows[index]
                if (row.adSlot >= 0) "ad:${row.adSlot}" else "batch:${batches[row.batchIndex].id}"
            }) { index ->
                val row = rows[index]
                if (row.adSlot >= 0) {
                    advertisement(row.adSlot)
                } else {
                    DuplicateResultBatchItem(batches[row.batchIndex], onBatch)
                }
            }
        }
    }
}

@Composable
internal fun DuplicateResultsSectionHeading(
    showingBatch: Boolean,
    running: Boolean,
    empty: Boolean,
    onBackToAll: () -> Unit,
    explainPartialResults: Boolean = false,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        if (showingBatch) {
            OutlinedButton(onClick = onBackToAll) { Text("All results") }
        }
        Text(if (showingBatch) "Batch results" else "All results", fontSize = 18.sp)
        // The partial-results hint shows only on the all-results view, while a scan runs and the
        // caller opts in.
        if (!showingBatch && running && explainPartialResults) {
            Text("Matches found so far · Open a batch above to choose keepers or delete its copies. Final comparison may find more matches.")
        }
        // With nothing to show, a running scan says matches may still arrive, while a finished one
        // says none remain.
        if (empty) {
            Text(
                if (running) {
                    "No matches loaded yet. Completed batch results appear here as they become available."
                } else {
                    "No remaining duplicates."
                },
            )
        }
    }
}

/** Turns mouse-wheel steps into horizontal scrolling of the strip, pixels per step. */
internal suspend fun AwaitPointerEventScope.handleWheelScroll(listState: LazyListState, pixels: Float) {
    // The loop never returns by itself. It ends only when its coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent()
        if (event.type != PointerEventType.Scroll) continue
        val change = event.changes.firstOrNull() ?: continue
        // Horizontal delta wins. A plain vertical wheel therefore scrolls sideways, e.g. y = 1 at
        // 128 px per step moves the strip 128 px.
        val delta = change.scrollDelta.let { if (it.x != 0f) it.x else it.y }
        if (delta == 0f) continue
        // The scroll is applied at once, without animation. The change is then consumed so other
        // handlers can see it was used.
        listState.dispatchRawDelta(delta * pixels)
        change.consume()
    }
}
