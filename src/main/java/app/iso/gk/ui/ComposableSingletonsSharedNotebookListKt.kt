/*
 * Keeps the notebook list's 24 dp drag handle icon as one shared composable lambda.
 */
package app.iso.gk.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.iso.gk.R

internal object ComposableSingletonsSharedNotebookListKt {
  @JvmField
  internal val dragHandleIcon: @Composable () -> Unit = @Composable() {
    // Color.Unspecified turns off tinting, so the drawable shows in its own colors instead of the
    // content color.
    Icon(painter = painterResource(R.drawable.ic_drag_handle), contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.Unspecified)
  }
}
