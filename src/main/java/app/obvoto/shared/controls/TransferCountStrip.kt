/*
 * Renders a tappable progress strip for a counted operation, plus a horizontal pager when several
 * strips are shown and a pulsing direction arrow for sync. ProgressStripPager asks the visibility
 * object which items to show, keys each page by item id and passes each item's fields and an n/m
 * position label into TransferCountStrip. TransferCountStrip paints a partial fill behind its
 * content from the done/total fraction. It builds either a plain text line or a
 * device/folder/count row for sync, and reports progress to accessibility. A long press reveals a
 * Close button, whose hide action goes back to the visibility object when the pager supplies one.
 */
package app.obvoto.shared.controls

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import app.obvoto.shared.screens.syncFileCount
import app.obvoto.shared.screens.syncProgressArrow

/**
 * Pulses the arrow over 850 ms and back, so alpha moves between 0.45 and 1.0. The arrow drifts up
 * to 2 dp down for incoming and 2 dp up for outgoing; for null it sways sideways between -2 dp and
 * +2 dp. Semantics are replaced so screen readers hear Receiving, Sending or Checking instead of
 * the arrow text.
 */
@Composable
internal fun AnimatedSyncDirection(incoming: Boolean?, style: TextStyle = MaterialTheme.typography.labelLarge) { val transition = rememberInfiniteTransition("Sync direction"); val pulse by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(850, easing = FastOutSlowInEasing), RepeatMode.Reverse), "Direction pulse"); val arrow = syncProgressArrow(incoming); androidx.compose.material3.Text(arrow, Modifier.padding(end = 4.dp).graphicsLayer { alpha = 0.45f + 0.55f * pulse; translationX = if (incoming == null) (pulse * 2f - 1f) * 2.dp.toPx() else 0f; translationY = when (incoming) { true -> 1; false -> -1; null -> 0 } * 2.dp.toPx() * pulse }.clearAndSetSemantics { contentDescription = when (incoming) { true -> "Receiving"; false -> "Sending"; null -> "Checking" } }, color = MaterialTheme.colorScheme.primary, softWrap = false, maxLines = 1, style = style) }

/**
 * Shows one strip per visible item as swipeable pages. The expanded set is handed only to
 * visibility.visible, and icon is called once per page to get that item's painter.
 */
@Composable
internal fun ProgressStripPager(items: List<ProgressStripItem>, visibility: ProgressStripVisibility, expanded: Set<String> = emptySet(), syncCountBelow: Boolean = false, icon: @Composable (CountOperation) -> Painter, onOpen: (String) -> Unit) {
    // Nothing is composed when no items pass the visibility filter. The page count is read through
    // a lambda, so the pager follows the size of each new visible list.
    val visible = visibility.visible(items, expanded); if (visible.isEmpty()) return; val pager = rememberPagerState { visible.size }
    // Keying pages by item id keeps each page's remembered state, such as an open Close button,
    // with the same item when the list shifts. The position label appears only with two or more
    // pages; for example, the second of three reads 2/3. Hiding goes to visibility.hide, so the
    // strip's own dismissed flag is not used here.
    HorizontalPager(pager, key = { visible[it].id }) { index -> val item = visible[index]; TransferCountStrip(item.operation, item.done, item.total, item.detail, if (visible.size > 1) "${index + 1}/${visible.size}" else null, icon(item.operation), { visibility.hide(item.id) }, item.duplicateCount, item.percent, item.syncLabels, syncCountBelow) { onOpen(item.id) } }
}

/**
 * Draws one strip. The trailing onOpen runs on a tap, and onHide, when given, replaces local
 * dismissal. syncLabels switches to the sync row layout. percent only changes the count text,
 * while the fill always comes from done and total.
 */
@Composable
internal fun TransferCountStrip(
    operation: CountOperation,
    done: Int,
    total: Int,
    detail: String? = null,
    position: String? = null,
    icon: Painter? = null,
    onHide: (() -> Unit)? = null,
    duplicateCount: Int? = null,
    percent: Int? = null,
    syncLabels: SyncStripLabels? = null,
    syncCountBelow: Boolean = false,
    onOpen: () -> Unit,
) {
    // Toggled by long press; while true, a Close button sits above the strip.
    var expanded by remember { mutableStateOf(false) }
    // Local dismissal lasts only while this composition lives; once set, the strip composes
    // nothing.
    var dismissed by remember { mutableStateOf(false) }
    if (dismissed) return
    // When null, no fill is drawn and accessibility reports indeterminate progress.
    val fraction = operationProgressFraction(done, total)?.toFloat()
    val trackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.32f)
    // Lets the fill grow from the right edge in right-to-left layouts.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Shared by the sync row and the sync accessibility description, so both show the same count.
    val syncCountText = syncFileCount(done, total, " / ")
    Column(horizontalAlignment = Alignment.End) {
        // Closing prefers the caller's onHide; only without one does the strip hide itself.
        if (expanded) TextButton({ if (onHide == null) dismissed = true else onHide() }, Modifier.semantics { contentDescription = "Hide progress strip" }) { BadgedBox({ Badge { Text("×") } }) { Text("Close") } }
        Surface(tonalElevation = 3.dp) {
            // A tap opens details. A long press flips expanded, so a second long press hides the
            // Close button again.
            Box(Modifier.fillMaxWidth().heightIn(min = 40.dp).combinedClickable(onClickLabel = "Show ${operation.label.lowercase()} progress", onLongClickLabel = "Show hide button", onLongClick = { expanded = !expanded }, onClick = onOpen).semantics {
                // Sync strips are read as one sentence of direction, device, folder and count,
                // joined by commas; other strips set no description here.
                if (syncLabels != null) contentDescription = listOf(when (syncLabels.incoming) {true -> "Receiving"; false -> "Sending"; null -> "Checking"}, syncLabels.device, syncLabels.folder, syncCountText).joinToString(", ")
                progressBarRangeInfo = if (fraction != null) ProgressBarRangeInfo(fraction, 0f..1f) else ProgressBarRangeInfo.Indeterminate
            }, contentAlignment = Alignment.CenterStart) {
                // MOVE always uses its own wording. Otherwise percent wins over done/total, so
                // percent 40 gives 40% even at 2 of 5. A zero or negative total with no percent
                // gives an empty count.
                val countText = when { operation == CountOperation.MOVE -> "$done of $total files moved"; percent != null -> "$percent%"; total > 0 -> "$done / $total"; else -> "" }
                // SCAN prefixes its detail with the operation label. Other operations show the
                // detail alone, and a blank detail falls back to the label.
                val safeDetail = when { operation == CountOperation.SCAN && !detail.isNullOrBlank() -> "${operation.label} · $detail"; detail.isNullOrBlank() -> operation.label; else -> detail }
                // Picks the line for non-sync strips. DELETE with no detail, no percent and 3 of
                // 10 gives the label, a space and 3 / 10. With no detail and no count it shows the
                // label and an ellipsis. The MOVE case must be tested first, so a blank-detail
                // MOVE shows only its count sentence.
                val safeText = when { operation == CountOperation.MOVE && detail.isNullOrBlank() -> countText; detail.isNullOrBlank() && countText.isNotEmpty() -> "$safeDetail $countText"; detail.isNullOrBlank() -> "$safeDetail…"; countText.isEmpty() -> safeDetail; else -> "$safeDetail · $countText" }
                // Fill width is strip width times fraction, e.g. 300 px at 0.25 gives 75 px. It
                // starts at x 0 left-to-right, and at x 225 right-to-left so it grows from the
                // right edge.
                Canvas(Modifier.matchParentSize()) { val end = size.width * (fraction ?: 0f); drawRect(trackColor, Offset(if (rtl) size.width - end else 0f, 0f), Size(end, size.height)) }
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // DELETE icons get a fixed red tint; every other operation uses the theme
                    // primary color.
                    if (icon != null) Icon(icon, null, Modifier.padding(end = 8.dp).size(20.dp), tint = if (operation == CountOperation.DELETE) Color(0xFFE53935) else MaterialTheme.colorScheme.primary)
                    if (position != null) androidx.compose.material3.Text(position, Modifier.padding(end = 10.dp), style = MaterialTheme.typography.labelLarge)
                    if (syncLabels != null) {
                        // DELETE strips skip the direction arrow even in sync mode.
                        if (operation != CountOperation.DELETE) AnimatedSyncDirection(syncLabels.incoming)
                        // The device name is capped at half the remaining width and ellipsized.
                        // The folder takes what is left, centered, so a long device name cannot
                        // push the folder off the row.
                        BoxWithConstraints(Modifier.weight(1f)) { val half = maxWidth / 2; Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { androidx.compose.material3.Text(syncLabels.device, Modifier.widthIn(max = half), overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1, style = MaterialTheme.typography.bodyMedium); androidx.compose.material3.Text(syncLabels.folder, Modifier.weight(1f).padding(horizontal = 6.dp), textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1, style = MaterialTheme.typography.bodyMedium) } }
                        // With syncCountBelow false, the count sits at the row's end; otherwise it
                        // moves under the row.
                        if (!syncCountBelow) androidx.compose.material3.Text(syncCountText, softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelLarge)
                    } else androidx.compose.material3.Text(safeText, Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.bodyMedium)
                    // Duplicate counts show only on SCAN strips, with singular wording for exactly
                    // one.
                    if (operation == CountOperation.SCAN && duplicateCount != null) {
                        androidx.compose.material3.Text(if (duplicateCount == 1) "1 duplicate" else "$duplicateCount duplicates", Modifier.padding(start = 8.dp), style = MaterialTheme.typography.labelLarge)
                    }
                }
                // Other half of the syncCountBelow switch: the count gets its own centered line
                // under the row.
                if (syncLabels != null && syncCountBelow) androidx.compose.material3.Text(syncCountText, softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelLarge)
                }
            }
        }
    }
}
