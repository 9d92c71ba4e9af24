/*
 * Keeps the duplicate history screen's button label and two 24 dp action icons as composable
 * lambdas created once in an object. The icons get their painters from galleryActionPainter and
 * have no content description.
 */
package app.iso.gk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.iso.gk.R

internal object ComposableSingletonsDuplicateHistoryActivityKt {
  @JvmField
  internal val loadOlderHistoryButtonContent: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(text = "Load older history")
  }

  @JvmField
  internal val deleteIcon: @Composable () -> Unit = @Composable() {
    Icon(
      painter = galleryActionPainter(R.drawable.ic_delete),
      contentDescription = null,
      modifier = Modifier.size(24.dp),
    )
  }

  @JvmField
  internal val goBackIcon: @Composable () -> Unit = @Composable() {
    Icon(
      painter = galleryActionPainter(R.drawable.ic_go_back),
      contentDescription = null,
      modifier = Modifier.size(24.dp),
    )
  }
}
