/*
 * Lays out one browse list cell as a row of thumbnail, weighted summary and trailing actions
 * inside a Box, then stacks an optional tint and an optional overlay on top of it. The Box takes
 * its size from the row, so the tint covers the cell and the overlay is pinned to its top or
 * bottom end corner.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Shared horizontal browse cell layout with a fixed thumbnail slot, shrink-first text,
 * trailing controls, and an action or selection overlay.
 */
@Composable
fun BrowseListLayout(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    thumbnail: @Composable () -> Unit,
    summary: @Composable Modifier.() -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    fillHeight: Boolean = false,
    selectionColor: Color = Color.Transparent,
    overlayActionsAtBottom: Boolean = false,
    overlayActions: (@Composable () -> Unit)? = null,
) {
    // The outer Box is the parent that matchParentSize and align refer to, and each later child
    // draws over the Row in declaration order.
    Box(modifier.fillMaxWidth()) {
        // A click handler is attached only when onClick is given, and padding comes after
        // combinedClickable, so the touch area includes contentPadding.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (fillHeight) Modifier.fillMaxHeight() else Modifier)
                .then(if (onClick != null) Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick) else Modifier)
                .padding(contentPadding),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            thumbnail()
            // Only the summary gets weight 1, so it takes the width the thumbnail and actions
            // leave and shrinks first when space is tight; this works only if summary applies the
            // modifier it receives.
            summary(Modifier.weight(1f))
            actions()
        }
        // With the transparent default, no tint layer is composed, and matchParentSize keeps the
        // tint from enlarging the Box.
        if (selectionColor != Color.Transparent) {
            Box(Modifier.matchParentSize().background(selectionColor))
        }
        // The overlay is composed last, so it sits above both the row and the tint.
        overlayActions?.let {
            Box(Modifier.align(if (overlayActionsAtBottom) Alignment.BottomEnd else Alignment.TopEnd)) { it() }
        }
    }
}
