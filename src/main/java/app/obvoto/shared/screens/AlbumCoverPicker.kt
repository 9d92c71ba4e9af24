package app.obvoto.shared.screens

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The most asset thumbnails an album's representative cover can be assembled from. */
const val ALBUM_COVER_LIMIT = 4

/**
 * Toggle [id] in a chosen [selection] for an [AlbumCoverPicker]: a candidate already present is
 * removed (the result may empty out); an absent candidate is appended, but only while fewer than
 * [ALBUM_COVER_LIMIT] are selected -- once the cap is reached further taps are ignored rather than
 * silently replacing or reordering the picks. Pure and order-preserving, so the grid's selection
 * behaviour is decided here, off the Compose runtime.
 */
fun toggleAlbumCover(selection: List<String>, id: String): List<String> =
    when {
        // Removes the first occurrence; toggleAlbumCover never appends an id already present, so
        // that is the only one.
        id in selection -> selection - id
        // With three picks the fourth is appended; with four, the tap returns the selection
        // unchanged.
        selection.size < ALBUM_COVER_LIMIT -> selection + id
        else -> selection
    }

/**
 * Whether a selection can be saved as an album cover: it needs between one and
 * [ALBUM_COVER_LIMIT] (inclusive) chosen assets. Zero is nothing to save; [toggleAlbumCover]
 * never grows a selection past the limit.
 */
fun canSaveAlbumCover(selection: List<String>): Boolean =
    selection.size in 1..ALBUM_COVER_LIMIT

/**
 * The album-cover-selection tile grid: a three-column grid of square thumbnails, each toggled
 * through [onToggle] by a tap or a long press. Thumbnails are injected as slots, and [mark] draws
 * the selection state in each tile's top-start corner. Turning [enabled] off mutes every tap while
 * leaving the visuals untouched.
 */
@Composable
fun AlbumCoverPicker(
    candidates: List<AlbumCoverCandidate>,
    selection: List<String>,
    onToggle: (id: String) -> Unit,
    thumbnail: @Composable (assetId: String, modifier: Modifier) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    spacing: Dp = 3.dp,
    mark: @Composable (selected: Boolean) -> Unit = { selected ->
        Checkbox(checked = selected, onCheckedChange = null)
    },
) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalArrangement = Arrangement.spacedBy(spacing),
    ) {
        // Keys must be unique among candidates, since the lazy grid rejects duplicate keys; keying
        // by id keeps each tile's state with its asset when the list changes.
        items(
            count = candidates.size,
            key = { candidates[it].id },
        ) { index ->
            val candidate = candidates[index]
            val selected = candidate.id in selection
            // Shared by tap and long press so both gestures toggle the same way.
            val toggle = { onToggle(candidate.id) }
            Box(
                modifier = Modifier
                    .aspectRatio(1f)
                    .combinedClickable(
                        enabled = enabled,
                        role = Role.Checkbox,
                        onLongClick = toggle,
                        onClick = toggle,
                    )
                    .semantics {
                        contentDescription = candidate.label
                        // Exposes the checked state on the tile itself; the default Checkbox mark
                        // has a null onCheckedChange, so it takes no clicks of its own.
                        toggleableState = ToggleableState(selected)
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                thumbnail(candidate.id, Modifier.fillMaxSize())
                // Declared after the thumbnail so the mark draws on top of it; swapping the order
                // would hide it.
                Box(modifier = Modifier.align(Alignment.TopStart)) { mark(selected) }
            }
        }
    }
}
