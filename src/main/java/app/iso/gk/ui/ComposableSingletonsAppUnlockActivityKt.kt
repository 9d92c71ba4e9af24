/*
 * Holds the app unlock screen's fixed pieces as composable lambdas created once in an object: an
 * 80 dp launcher icon built from a classic ImageView, and the text for a row-scoped button slot.
 */
package app.iso.gk.ui

import android.view.View
import android.widget.ImageView
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.iso.gk.R

internal object ComposableSingletonsAppUnlockActivityKt {
  @JvmField
  internal val appIconImage: @Composable () -> Unit = @Composable() {
    AndroidView(
      factory = { context ->
        ImageView(context).apply {
          setImageResource(R.mipmap.ic_launcher)
          // Hidden from accessibility services, so screen readers treat the icon as decorative.
          importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
      },
      modifier = Modifier.size(80.dp),
    )
  }

  @JvmField
  internal val allMediaButtonContent: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(text = "All media")
  }
}
