/*
 * Supplies one stored icon lambda: the create-video icon at a fixed 20 dp, always tinted white
 * rather than taking the surrounding content color.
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

internal val sharedViewerCreateVideoIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_create_video),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.White,
        )
    }
