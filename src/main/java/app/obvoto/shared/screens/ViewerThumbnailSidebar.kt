/*
 * Lays out a sidebar from two caller slots, a toolbar and thumbnails; overlayToolbar picks between
 * stacking the toolbar over the thumbnails or giving it its own row above them.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Sidebar layout: toolbar overlaid on top of thumbnails, or fixed above them (default).
 */
@Composable
fun ViewerThumbnailSidebar(
    modifier: Modifier = Modifier,
    overlayToolbar: Boolean = false,
    toolbar: @Composable () -> Unit,
    thumbnails: @Composable () -> Unit,
) {
    if (overlayToolbar) {
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // matchParentSize makes the thumbnails cover the whole Box without changing how the
            // Box is measured.
            Box(modifier = Modifier.matchParentSize()) {
                thumbnails()
            }
            // Declared after the thumbnails, so it draws above them, pinned top-right instead of
            // the Box's top-start default.
            Box(modifier = Modifier.align(Alignment.TopEnd)) {
                toolbar()
            }
        }
    } else {
        Column(
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Box(modifier = Modifier.fillMaxWidth()) {
                toolbar()
            }
            // weight(1f) gives the thumbnails the height left after the toolbar: 600 tall with a
            // 48 toolbar leaves 552.
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                thumbnails()
            }
        }
    }
}
