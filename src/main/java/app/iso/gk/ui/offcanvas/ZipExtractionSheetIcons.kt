/*
 * Provides the 24dp close glyph for the zip extraction sheet. It is tinted by the ambient content
 * color and hidden from screen readers by its null description.
 */
package app.iso.gk.ui.offcanvas

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import app.iso.gk.R

internal val zipExtractionCloseIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_close), contentDescription = null, modifier = Modifier.size(24.dp))
}
