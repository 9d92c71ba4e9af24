/*
 * Two stateless Compose layouts place caller-supplied slot content in fixed positions and draw
 * nothing of their own. The category layout lines up an icon, a text column, a count and an arrow
 * in one row. The scan card stacks a header row, an optional progress area, then the message,
 * retry, totals and trailing slots.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun DuplicateOverviewCategoryLayout(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    countEndSpacing: Dp = 16.dp,
    icon: @Composable () -> Unit,
    title: @Composable () -> Unit,
    subtitle: @Composable () -> Unit,
    count: @Composable () -> Unit,
    arrow: @Composable () -> Unit,
) {
    // heightIn comes before padding, so the 84dp minimum includes the padding; with the default
    // 16dp, content gets at least 52dp.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 84.dp)
            .padding(contentPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.padding(end = 16.dp).size(28.dp),
            contentAlignment = Alignment.Center,
        ) {
            icon()
        }

        // weight(1f) gives the title column whatever width is left after the 44dp icon box, the
        // count box and the 20dp arrow are measured.
        Column(modifier = Modifier.weight(1f)) {
            title()
            subtitle()
        }

        // countEndSpacing sets the gap between the count and the arrow.
        Box(
            modifier = Modifier.padding(end = countEndSpacing),
            contentAlignment = Alignment.Center,
        ) {
            count()
        }

        Box(
            modifier = Modifier.size(20.dp),
            contentAlignment = Alignment.Center,
        ) {
            arrow()
        }
    }
}

@Composable
fun DuplicateOverviewScanCardLayout(
    modifier: Modifier = Modifier,
    spacing: Dp = 0.dp,
    progressTop: Dp = 0.dp,
    title: @Composable () -> Unit,
    status: @Composable () -> Unit,
    actions: @Composable () -> Unit,
    progress: (@Composable () -> Unit)?,
    message: @Composable () -> Unit,
    retry: @Composable () -> Unit,
    totals: @Composable () -> Unit,
    trailing: @Composable () -> Unit = {},
) {
    // Slot lambdas emit straight into this column, so every element a slot emits becomes its own
    // child, and spacing is inserted between each pair.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weighting this column pushes actions to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                title()
                status()
            }
            actions()
        }

        // A null progress adds no box, so it gets neither progressTop padding nor a spacing gap.
        progress?.let {
            Box(
                modifier = Modifier.fillMaxWidth().padding(top = progressTop),
                contentAlignment = Alignment.TopStart,
            ) {
                it()
            }
        }

        message()
        retry()
        totals()
        trailing()
    }
}
