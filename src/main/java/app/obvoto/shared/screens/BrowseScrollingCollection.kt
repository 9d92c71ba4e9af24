/*
 * Thin wrappers that build a lazy vertical grid or a lazy column from caller-supplied scroll
 * state, padding and a single spacing value. The caller owns the state object, so it can read or
 * restore the scroll position outside these composables.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Vertical grid with the same [spacing] between rows and columns, driven by the caller's [state].
 */
@Composable
fun BrowseScrollingGrid(
    columns: Int,
    state: LazyGridState,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    spacing: Dp = 0.dp,
    /** When true, pass [ProportionalGridCells] instead of [GridCells.Fixed]. */
    virtualSpans: Boolean = false,
    content: LazyGridScope.() -> Unit,
) {
    // With virtualSpans false and columns 3, the grid uses GridCells.Fixed(3), which gives three
    // equal-width columns; otherwise columns goes to ProportionalGridCells unchanged.
    val gridCells = if (virtualSpans) ProportionalGridCells(columns) else GridCells.Fixed(columns)
    // One spacing value sets both gaps, so at the 0.dp default cells touch on both axes.
    LazyVerticalGrid(
        columns = gridCells,
        modifier = modifier,
        state = state,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        content = content,
    )
}

/**
 * Single-column counterpart of the grid, so only vertical spacing applies.
 */
@Composable
fun BrowseScrollingList(
    state: LazyListState,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    spacing: Dp = 0.dp,
    content: LazyListScope.() -> Unit,
) {
    // Content padding surrounds the whole list, while spacing only separates adjacent items.
    LazyColumn(
        modifier = modifier,
        state = state,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(spacing),
        content = content,
    )
}
