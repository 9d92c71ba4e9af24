/*
 * Provides the 24dp close icon for the selection off-canvas. Its painter comes from
 * galleryActionPainter instead of painterResource.
 */
package app.iso.gk.ui.offcanvas

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.iso.gk.R
import app.iso.gk.ui.galleryActionPainter

internal val selectionCloseIcon: @Composable () -> Unit = {
    Icon(painter = galleryActionPainter(R.drawable.ic_close), contentDescription = null, modifier = Modifier.size(24.dp))
}
