/*
 * Stacks media, effects and gestures in one full-size Box, with later children drawn above earlier
 * ones.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun ViewerMediaLayers(
    modifier: Modifier = Modifier,
    media: @Composable () -> Unit,
    effects: @Composable () -> Unit = {},
    gestures: @Composable () -> Unit = {},
) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // matchParentSize sizes media to the outer box without the media changing that box's size.
        Box(
            modifier = Modifier.matchParentSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            media()
        }
        effects()
        // As the last child, gestures sit on top and get pointer input before the lower layers.
        gestures()
    }
}
