/*
 * Holds the shared confirmation dialog's close icon as one composable lambda, drawn at the Icon's
 * default size with no content description.
 */
package app.iso.gk.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import app.iso.gk.R

internal object ComposableSingletonsSharedConfirmationDialogKt {
  @JvmField
  internal val closeIcon: @Composable () -> Unit = @Composable() {
    Icon(painter = painterResource(R.drawable.ic_close), contentDescription = null)
  }
}
