package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Lays out the browse canvas as a Box with up to three layers:
 *  - the [content] drawn in the Box's scope,
 *  - an optional [stateOverlay] that fills the whole Box, and
 *  - an optional [trailingNavigation] band of [trailingWidth] that spans the full height
 *    and is anchored at [trailingAlignment].
 */
@Composable
fun BrowseViewport(
    modifier: Modifier = Modifier,
    stateOverlay: (@Composable () -> Unit)? = null,
    trailingNavigation: (@Composable () -> Unit)? = null,
    trailingWidth: Dp = 48.dp,
    trailingAlignment: Alignment = Alignment.CenterEnd,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(modifier = modifier) {
        // Box stacks children in call order, so content is drawn first, beneath everything else.
        content()
        // matchParentSize takes the Box's size after the other children are measured, so the
        // overlay covers the content without enlarging the Box.
        stateOverlay?.let { overlay ->
            Box(modifier = Modifier.matchParentSize()) { overlay() }
        }
        // Added last so the navigation band is drawn above both the content and any overlay.
        trailingNavigation?.let { navigation ->
            Box(
                modifier = Modifier
                    .align(trailingAlignment)
                    .width(trailingWidth)
                    .fillMaxHeight(),
            ) { navigation() }
        }
    }
}
