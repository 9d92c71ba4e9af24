/*
 * Holds the notebook search's close and search icons as shared composable lambdas, both 24 dp and
 * without content descriptions.
 */
package app.iso.gk.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.iso.gk.R

internal object ComposableSingletonsSharedNotebookSearchKt {
  /**
   * A separate instance from the confirmation dialog's closeIcon, though both draw ic_close; this
   * one fixes the size at 24 dp.
   */
  @JvmField
  internal val closeIcon: @Composable () -> Unit = @Composable() {
    Icon(painter = painterResource(R.drawable.ic_close), contentDescription = null, modifier = Modifier.size(24.dp))
  }

  @JvmField
  internal val searchIcon: @Composable () -> Unit = @Composable() {
    Icon(painter = painterResource(R.drawable.ic_search), contentDescription = null, modifier = Modifier.size(24.dp))
  }
}
