/*
 * Provides three stateless Compose layouts for duplicate-finder results: a version card, a group
 * header and a two-row action bar. Each one only arranges composable slots supplied by the caller,
 * which owns all state, text and click handling. The layouts set sizes, weights and padding. For
 * the action and title slots, the layout passes in a Modifier, and the slot must apply it to its
 * own root for the weighting, padding or centering to take effect.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shared card layout for a duplicate version: a rounded surface holding a fixed-height
 * preview slot, and below it a details column with the keep slot and details in one row,
 * followed by the filename and file actions.
 */
@Composable
fun DuplicateVersionLayout(
    background: Color,
    modifier: Modifier = Modifier,
    detailsPadding: PaddingValues = PaddingValues(0.dp),
    preview: @Composable () -> Unit,
    filename: @Composable () -> Unit,
    fileActions: @Composable () -> Unit,
    details: @Composable () -> Unit,
    keep: @Composable () -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = background,
    ) {
        // The 8dp padding applies inside the surface around both the preview and the details;
        // detailsPadding adds extra spacing only around the details column.
        Column(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
            // The preview slot has a fixed height rather than an aspect ratio.
            Box(modifier = Modifier.fillMaxWidth().height(168.dp)) {
                preview()
            }
            // The keep slot and details share the top row; filename and file actions follow below.
            Column(modifier = Modifier.fillMaxWidth().padding(detailsPadding)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Row measures the unweighted details slot first, so this weighted box gets
                    // all remaining width and details ends up at the row's right edge.
                    Box(modifier = Modifier.weight(1f)) {
                        keep()
                    }
                    details()
                }
                // Filename and file actions stack vertically at full card width with no spacing of
                // their own.
                filename()
                fileActions()
            }
        }
    }
}

/**
 * The header shown above each group of duplicate results: a title with the group position
 * and version count, the compare slot beside it, and the details slot below.
 */
@Composable
fun DuplicateResultGroupHeader(
    number: Int,
    total: Int,
    versions: Int,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    title: @Composable (String, Modifier) -> Unit = { text, partModifier ->
        Text(text, modifier = partModifier, color = Color.White, fontWeight = FontWeight.SemiBold)
    },
    compare: @Composable () -> Unit,
    details: @Composable () -> Unit,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // In compact mode the title keeps its natural width plus 12dp, so compare sits right
            // after it; otherwise the title fills the remaining width and pushes compare to the
            // right edge.
            val titleModifier = if (compact) Modifier.padding(end = 12.dp) else Modifier.weight(1f)
            // For example, number 2, total 5 and versions 3 give "Group 2 of 5 · 3 versions".
            title("Group $number of $total · $versions versions", titleModifier)
            compare()
        }
        // Details sits below the title row rather than beside it.
        details()
    }
}

/**
 * A two-row layout for the duplicate-results actions: optional stop and pause slots with
 * scan again in the first row, review, close and done in the second, and the explanation
 * centered below.
 */
@Composable
fun DuplicateResultsActions(
    showStop: Boolean,
    showPause: Boolean,
    modifier: Modifier = Modifier,
    stop: @Composable (Modifier) -> Unit,
    pause: @Composable (Modifier) -> Unit,
    scanAgain: @Composable (Modifier) -> Unit,
    review: @Composable (Modifier) -> Unit,
    close: @Composable (Modifier) -> Unit,
    done: @Composable (Modifier) -> Unit,
    explanation: @Composable (Modifier) -> Unit,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A hidden slot drops out of the weighted row, so the others share its width. With
            // both shown, each of the three buttons gets a third; with neither, scan again fills
            // the row.
            if (showStop) stop(Modifier.weight(1f))
            if (showPause) pause(Modifier.weight(1f))
            scanAgain(Modifier.weight(1f))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Review gets twice the width of close and done.
            review(Modifier.weight(2f))
            // The weights total 4, so after the two 8dp gaps, review gets half the width and close
            // and done get a quarter each.
            close(Modifier.weight(1f))
            done(Modifier.weight(1f))
        }
        // This is ColumnScope's horizontal align, so the explanation is centered only if the slot
        // applies the given modifier.
        explanation(Modifier.align(Alignment.CenterHorizontally))
    }
}
