/*
 * Holds the tool page header's 24 dp device sync icon as one shared composable lambda.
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

internal object ComposableSingletonsSharedToolPageHeaderKt {
  @JvmField
  internal val deviceSyncIcon: @Composable () -> Unit = @Composable() {
    // Color.Unspecified leaves the drawable's own colors untouched rather than tinting it.
    Icon(painter = painterResource(R.drawable.ic_device_sync), contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.Unspecified)
  }
}
