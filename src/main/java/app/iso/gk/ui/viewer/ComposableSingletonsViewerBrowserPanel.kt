/*
 * Stores one icon lambda that draws ic_swap_panels in white at a fixed 28 dp, larger than the 24
 * dp icons in the other files. It has no content description, so screen readers skip it.
 */
package app.iso.gk.ui.viewer

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import app.iso.gk.R

internal val viewerBrowserSwapPanelsIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_swap_panels),
        contentDescription = null,
        modifier = Modifier.size(28.dp),
        tint = Color.White,
    )
}
