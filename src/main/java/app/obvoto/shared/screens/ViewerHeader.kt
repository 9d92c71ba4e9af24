/*
 * Lays out a full-width header row with a leading slot, a title slot that fills the leftover
 * width, and an optional trailing slot. The three Dp values pad only the title inside its own
 * area.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun ViewerHeader(
    modifier: Modifier = Modifier,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    titleStart: Dp = 0.dp,
    titleTop: Dp = 0.dp,
    titleEnd: Dp = 0.dp,
    leading: @Composable () -> Unit,
    title: @Composable () -> Unit,
    trailing: @Composable () -> Unit = {},
) {
    // The one verticalAlignment value applies to all three slots, so a taller title sets how
    // leading and trailing line up.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = verticalAlignment,
    ) {
        leading()
        // weight(1f) makes this box take the width left after leading and trailing are measured,
        // which pushes trailing to the end edge.
        Box(
            modifier =
                Modifier
                    .weight(1f)
                    .padding(start = titleStart, top = titleTop, end = titleEnd),
            contentAlignment = Alignment.TopStart,
        ) {
            title()
        }
        trailing()
    }
}
