/*
 * Lays out a music queue sheet as one vertical column with these parts in order: a short bar, a
 * header with the title and an optional count beside a caller-supplied close control, the
 * now-playing slot, an optional empty message, a search field next to a sort control, an optional
 * hint and the track list. Each section comes in as a composable slot, so this code only arranges
 * them and holds no state. The list either fills the column's leftover height or takes listHeight.
 * MusicNowPlayingContent puts a "Now playing" label above its slot and emits nothing when not
 * visible.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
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

import app.obvoto.shared.controls.ScreenHeader

@Composable
fun MusicQueueContent(
    title: String,
    count: String?,
    close: @Composable () -> Unit,
    nowPlaying: @Composable () -> Unit,
    emptyMessage: String?,
    search: @Composable () -> Unit,
    sort: @Composable () -> Unit,
    tracks: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    listHeight: Dp? = null,
    countDescription: String? = null,
    reorderHint: String = "Hold and drag to reorder · clear search and use original order",
) {
    // Navigation-bar and keyboard insets are applied before the fixed 16dp margins, so the margins
    // sit inside the area left clear of those bars.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
    ) {
        // Draws a centred 36 by 4 dp bar by filling the box with a 4dp-thick divider.
        Box(
            Modifier
                .width(36.dp)
                .height(4.dp)
                .align(Alignment.CenterHorizontally),
        ) { HorizontalDivider(thickness = 4.dp, color = MaterialTheme.colorScheme.outline) }
        Spacer(Modifier.height(8.dp))
        ScreenHeader(
            title = title,
            titleStyle = MaterialTheme.typography.titleLarge.copy(
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 20.sp,
            ),
            titleMaxLines = 1,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Screen readers get countDescription when it is given, otherwise the count text
                // itself; a null count shows neither.
                if (count != null) Text(
                    text = count,
                    modifier = Modifier
                        .padding(horizontal = 12.dp)
                        .semantics { contentDescription = countDescription ?: count },
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp),
                )
                close()
            }
        }
        nowPlaying()
        if (emptyMessage != null) Text(
            text = emptyMessage,
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the search slot all row width left after the 8dp spacer and the sort
            // control's own width.
            Box(Modifier.weight(1f)) { search() }
            Spacer(Modifier.width(8.dp))
            sort()
        }
        // Passing an empty string hides the hint line and its padding entirely.
        if (reorderHint.isNotEmpty()) Text(
            text = reorderHint,
            modifier = Modifier.padding(start = 8.dp, bottom = 6.dp),
            style = MaterialTheme.typography.bodySmall.copy(
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
                fontSize = 12.sp,
            ),
        )
        // Without a fixed height the list takes the remaining space of the column
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (listHeight == null) Modifier.weight(1f) else Modifier.height(listHeight)),
        ) { tracks() }
    }
}

@Composable
fun MusicNowPlayingContent(visible: Boolean, content: @Composable () -> Unit) {
    // With visible false nothing is emitted, so the label and the slot both vanish from the queue
    // column without leaving a gap.
    if (visible) Column(Modifier.fillMaxWidth()) {
        Text(
            "Now playing",
            Modifier.padding(start = 8.dp, top = 8.dp),
            style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp),
        )
        content()
    }
}
