/*
 * Provides the create notebook action's 24 dp plus icon as a single composable lambda stored in an
 * object, with no content description, so the enclosing control supplies any label.
 */
package app.iso.gk.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.iso.gk.R

internal object ComposableSingletonsSharedCreateNotebookActionKt {
  @JvmField
  internal val plusIcon: @Composable () -> Unit = @Composable() {
    Icon(painter = painterResource(R.drawable.ic_plus), contentDescription = null, modifier = Modifier.size(24.dp))
  }
}
