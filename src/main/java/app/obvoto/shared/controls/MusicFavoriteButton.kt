/*
 * Draws a 48 dp circular favorite toggle that emits nothing at all when not visible. The outer box
 * handles clicks and accessibility, merging descendants so the caller's icon adds no separate
 * node. Inside it, a background disc and the icon are stacked.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun MusicFavoriteButton(
    active: Boolean,
    enabled: Boolean,
    visible: Boolean,
    onClick: () -> Unit,
    backgroundColor: Color,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit,
) {
    if (visible) {
        Box(modifier = modifier
            .size(48.dp)
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) {
                // The description names the action a tap would take, while selected exposes the
                // current state. Disabled is set only when enabled is false, matching the
                // clickable's enabled flag.
                contentDescription = if (active) "Remove from Favorites" else "Add to Favorites"
                selected = active
                if (!enabled) disabled()
            }, contentAlignment = Alignment.TopStart
        ) {
            // Matching the parent and padding 8 dp per side leaves a 32 dp disc inside the 48 dp
            // touch target.
            Box(modifier = Modifier
                .matchParentSize()
                .padding(8.dp)
                .background(color = backgroundColor, shape = CircleShape)
            )
            // A 14 dp inset per side leaves a 20 dp area for the icon, aligned top-start.
            Box(modifier = Modifier
                .fillMaxSize()
                .padding(14.dp), contentAlignment = Alignment.TopStart
            ) {
                icon()
            }
        }
    }
}
