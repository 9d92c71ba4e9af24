/*
 * Renders a scrollable operation history between optional controls above and a footer below, plus
 * two small building blocks for entry rows. OperationHistoryContent looks up the record whose key
 * equals focusKey, scrolls to it once, and emits a day heading before each record whose day
 * differs from the previous record's. Each record's event goes to the caller's record lambda,
 * which may use OperationHistoryEntry for a title and summary and DuplicateHistoryMediaPair for
 * side-by-side media tiles.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Operation-history scaffold.
 *
 * [OperationHistoryRecord.key] identifies each list item. Controls and footer stay outside the lazy
 * list, day headers render only when the day changes, and entry bodies receive the record's event.
 *
 * An optional [focusKey] requests a one-time scroll to the matching record; when no record matches,
 * the history is shown without scrolling.
 */
@Composable
fun <T> OperationHistoryContent(
    records: List<OperationHistoryRecord<T>>,
    modifier: Modifier = Modifier,
    dayStyle: TextStyle = MaterialTheme.typography.labelLarge,
    dayPadding: PaddingValues = PaddingValues(vertical = 8.dp),
    itemSpacing: Dp = 0.dp,
    focusKey: String? = null,
    controls: @Composable () -> Unit = {},
    empty: @Composable () -> Unit = {},
    footer: @Composable () -> Unit = {},
    record: @Composable (T) -> Unit,
) {
    Column(modifier) {
        controls()
        val listState = rememberLazyListState()
        // Recomputed only when records or focusKey change; it is -1 when focusKey is null or no
        // key matches. For example, keys a, b, c with focusKey "c" give 2.
        val focusIndex = remember(records, focusKey) {
            focusKey?.let { key -> records.indexOfFirst { record -> record.key == key } } ?: -1
        }
        // The flag resets only when focusKey changes, so later updates to records under the same
        // key do not scroll again. A record that matches only after a later update still gets its
        // single scroll.
        var didScrollToFocus by remember(focusKey) { mutableStateOf(false) }
        // Keying on focusIndex reruns the effect when a match first appears, moving the index from
        // -1 to 0 or more.
        LaunchedEffect(focusKey, focusIndex) {
            if (focusIndex >= 0 && !didScrollToFocus) {
                listState.scrollToItem(focusIndex)
                didScrollToFocus = true
            }
        }
        // weight(1f) gives the list the height left over by controls and footer, which stay fixed
        // while it scrolls.
        LazyColumn(
            modifier = Modifier.weight(1f),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(itemSpacing),
        ) {
            // The empty slot is emitted as an item inside the list, so it fills the same weighted
            // area.
            if (records.isEmpty()) {
                item { empty() }
            }
            // Keys must be unique across records, because LazyColumn rejects duplicate keys. A
            // heading lives in the same item as its record, so the two scroll together and the
            // focus scroll lands on the heading.
            itemsIndexed(items = records, key = { _, entry -> entry.key }) { index, entry ->
                if (entry.day.isNotEmpty() && (index == 0 || records[index - 1].day != entry.day)) {
                    // Days "Mon", "Mon", "Tue" give headings before indexes 0 and 2. A record with
                    // an empty day gets no heading.
                    Text(
                        entry.day,
                        Modifier.padding(dayPadding).semantics { heading() },
                        style = dayStyle,
                    )
                }
                record(entry.event)
            }
        }
        footer()
    }
}

/** Lays out kept and removed media side by side; renders nothing when both are null. */
@Composable
fun <T> DuplicateHistoryMediaPair(
    kept: T?,
    removed: T?,
    tile: @Composable (media: T, removed: Boolean, modifier: Modifier) -> Unit,
) {
    // Returning before Row ensures no spacing or width is laid out when there is nothing to show.
    if (kept == null && removed == null) return
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each present tile gets an equal weight, so a single tile spans the whole row.
        kept?.let { media -> tile(media, false, Modifier.weight(1f)) }
        removed?.let { media -> tile(media, true, Modifier.weight(1f)) }
    }
}

/** Structural title/summary wrapper for one operation-history entry. */
@Composable
fun OperationHistoryEntry(
    title: String,
    summary: String,
    modifier: Modifier = Modifier,
    titleStyle: TextStyle = MaterialTheme.typography.titleMedium,
    summaryStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    labelPadding: PaddingValues = PaddingValues(),
    onOpen: (() -> Unit)? = null,
    content: @Composable () -> Unit = {},
) {
    // The clickable is added only when onOpen is set. The caller's modifier is applied after it,
    // so any padding it adds lies inside the click area.
    Column(
        Modifier.fillMaxWidth()
            .then(if (onOpen == null) Modifier else Modifier.clickable(onClick = onOpen))
            .then(modifier),
    ) {
        // Title and summary share labelPadding, while content receives no padding.
        Text(title, Modifier.padding(labelPadding), style = titleStyle)
        Text(summary, Modifier.padding(labelPadding), style = summaryStyle)
        // Content comes after both labels and inherits the column's full width.
        content()
    }
}
