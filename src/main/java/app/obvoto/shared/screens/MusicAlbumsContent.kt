/*
 * Renders an album browser: a short centered bar, a titled header with a caller-supplied close
 * action, a status line, a search and sort row, then a two-column lazy grid of album cards. The
 * caller owns all data and behaviour, passing rows ready to show, interactive pieces as composable
 * slots, and callbacks that receive the row key. Each grid item is either an ad slot or an album
 * card whose artwork is overlaid by pin and play controls.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.ScreenHeader

@Composable
fun MusicAlbumsContent(
    rows: List<MusicAlbumRow>,
    status: String,
    onOpen: (String) -> Unit,
    onEdit: ((String) -> Unit)?,
    onPlay: (String) -> Unit,
    onPin: (String) -> Unit,
    close: @Composable () -> Unit,
    search: @Composable () -> Unit,
    sort: @Composable () -> Unit,
    artwork: @Composable (String) -> Unit,
    pin: @Composable (MusicAlbumRow, () -> Unit) -> Unit,
    play: @Composable (String, () -> Unit) -> Unit,
    ad: @Composable (Int) -> Unit,
    modifier: Modifier = Modifier,
    gridHeight: Dp? = null,
) {
    // Padding comes after the inset modifiers, so the 16dp margins sit inside the navigation-bar
    // and keyboard insets.
    Column(
        modifier.fillMaxWidth()
            .navigationBarsPadding()
            .imePadding()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp)
    ) {
        Box(Modifier.width(36.dp).height(4.dp).align(Alignment.CenterHorizontally)) {
            HorizontalDivider(
                thickness = 4.dp,
                color = MaterialTheme.colorScheme.outline,
            )
        }
        Spacer(Modifier.height(12.dp))
        ScreenHeader(
            title = "Albums",
            titleStyle = MaterialTheme.typography.headlineSmall.copy(fontSize = 24.sp, color = MaterialTheme.colorScheme.onSurface),
            actions = { close() },
        )
        Text(status, style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weighted box takes whatever width the sort slot and spacer leave, so search
            // stretches while sort keeps its natural size.
            Box(Modifier.weight(1f)) { search() }
            Spacer(Modifier.width(8.dp))
            sort()
        }
        // With gridHeight null the grid weights into the remaining Column height, which needs the
        // Column itself to be height-bounded; a non-null value such as 400.dp fixes the grid at
        // exactly 400dp instead.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxWidth().then(if (gridHeight == null) Modifier.weight(1f) else Modifier.height(gridHeight)),
        ) {
            // Keys must be unique across rows, as Compose rejects duplicate lazy keys; spans are
            // clamped to the two columns, so a span of 0 becomes 1 and 3 becomes 2 (full width).
            items(rows, key = { it.key }, span = { GridItemSpan(it.span.coerceIn(1, 2)) }) { row ->
                // Rows with an ad slot render only the ad
                row.adSlot?.let { ad(it); return@items }
                Column(
                    Modifier
                        .padding(start = 6.dp, top = 6.dp, end = 6.dp, bottom = 12.dp)
                        .combinedClickable(onClick = { onOpen(row.key) }, onLongClick = onEdit?.let { { it(row.key) } })
                ) {
                    Text(
                        row.name, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(top = 6.dp),
                    )
                    // The square box draws artwork first, so the pin and play slots declared after
                    // it render on top.
                    Box(Modifier.fillMaxWidth().aspectRatio(1f)) {
                        artwork(row.key)
                        Box(Modifier.align(Alignment.TopStart)) { pin(row) { onPin(row.key) } }
                        Box(Modifier.align(Alignment.BottomEnd).padding(4.dp)) { play(row.name) { onPlay(row.key) } }
                    }
                    // The count is inserted unchanged into the label.
                    Text(
                        "${row.count} tracks",
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontSize = 13.sp,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = .65f),
                        ),
                    )
                }
            }
        }
    }
}
