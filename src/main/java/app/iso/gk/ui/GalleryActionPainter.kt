/*
 * Returns the painter for a drawable resource, wrapping the three delete and recycle-bin icons
 * with trashPainter and passing other resources through unchanged.
 */
package app.iso.gk.ui

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import app.iso.gk.R
import app.obvoto.shared.controls.trashPainter

@Composable
fun galleryActionPainter(@DrawableRes id: Int): Painter {
    val painter = painterResource(id)
    return when (id) {
        R.drawable.ic_delete,
        R.drawable.ic_recycle_bin,
        R.drawable.ic_viewer_delete -> trashPainter(painter)
        else -> painter
    }
}
