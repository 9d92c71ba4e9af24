/*
 * Compose UI for a music player: one row spreads caller-supplied control lambdas across the full
 * width, and another shows preformatted elapsed and total time strings. Both rows fill their
 * width, and any modifier passed in is applied before that fill.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.comparisons.minOf

/**
 * Lays out transport controls in equal-width slots; each control is sized to
 * at most [buttonSize], shrinking to the slot width when it is narrower.
 */
@Composable
fun MusicPlaybackControls(
    controls: List<@Composable () -> Unit>,
    modifier: Modifier = Modifier,
    buttonSize: Dp = 56.dp,
    topPadding: Dp = 12.dp,
    bottomPadding: Dp = 8.dp,
    slotGap: Dp = 2.dp,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = topPadding, bottom = bottomPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each slot has weight 1f, so the width is split evenly before slotGap is taken off both
        // sides. For example, 360dp with five controls gives 72dp slots and 68dp of content, so
        // the 56dp button fits. An empty list leaves only the padded row.
        controls.forEach { control ->
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = slotGap),
                contentAlignment = Alignment.Center,
            ) {
                // maxWidth is the slot width after the gap padding. size() makes the box square,
                // so a narrow slot shrinks the button's height as well.
                Box(
                    modifier = Modifier.size(minOf(buttonSize, maxWidth)),
                    contentAlignment = Alignment.Center,
                ) {
                    control()
                }
            }
        }
    }
}

@Composable
fun MusicPlaybackTimes(
    elapsed: String,
    total: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Row sizes the unweighted total label first, so this weighted label takes the rest of the
        // width and pushes the total label to the right edge.
        Text(
            text = elapsed,
            modifier = Modifier
                .weight(1f)
                .semantics { contentDescription = "Elapsed time · $elapsed" },
            style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp),
        )
        // The strings are shown and announced exactly as passed in, without any formatting here.
        Text(
            text = total,
            modifier = Modifier.semantics { contentDescription = "Total time · $total" },
            style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp),
        )
    }
}
