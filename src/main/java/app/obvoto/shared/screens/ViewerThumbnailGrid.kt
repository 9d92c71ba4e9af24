/*
 * Shows itemCount cells in a vertical lazy grid with a fixed column count, drawing each cell by
 * index through the caller's itemContent and scrolling with the caller's state.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun ViewerThumbnailGrid(
    itemCount: Int,
    columns: Int,
    state: LazyGridState,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    horizontalSpacing: Dp = 3.dp,
    verticalSpacing: Dp = 3.dp,
    key: ((Int) -> Any)? = null,
    itemContent: @Composable (Int) -> Unit,
) {
    // Fixed needs columns above zero. spacedBy puts gaps only between cells, so outer margins come
    // only from contentPadding.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = modifier,
        state = state,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(verticalSpacing),
        horizontalArrangement = Arrangement.spacedBy(horizontalSpacing),
    ) {
        // A null key identifies cells by position. A supplied key must give a distinct value for
        // each index.
        items(itemCount, key = key) { index ->
            itemContent(index)
        }
    }
}
