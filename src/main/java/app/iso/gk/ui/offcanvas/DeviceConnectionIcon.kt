/*
 * Draws a 17 dp check or close icon in the caller's tint, choosing the drawable by the row's
 * connected flag.
 */
package app.iso.gk.ui.offcanvas

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.iso.gk.R

internal class DeviceConnectionIcon(private val row: DeviceSyncFragment.DeviceConnectionRow) {
    @Composable
    operator fun invoke(color: Color) {
        // The drawable is picked from row.connected.value on each composition, and the null
        // contentDescription leaves the icon without an accessibility label.
        Icon(painterResource(if (row.connected.value) R.drawable.ic_check else R.drawable.ic_close), contentDescription = null, modifier = Modifier.size(17.dp), tint = color)
    }
}
