/*
 * Hosts a Compose split layout inside a classic FrameLayout, embedding two pane Views, a divider
 * View and a settings button through AndroidView. Callers change the split only through configure
 * and setSplitVisible, which replace an immutable SplitState held in Compose state, so each change
 * recomposes the layout with new values. The layout reports back its resizable extent, which is
 * kept in a read-only property for callers.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import app.iso.gk.R
import app.obvoto.shared.screens.ViewerPaneLayout
import com.google.android.material.color.MaterialColors

internal class ViewerSplitHost(
  context: Context,
  first: () -> View,
  divider: View,
  onSettings: () -> Unit,
  second: () -> View,
) : FrameLayout(context) {
  /**
   * Immutable snapshot of the split; the defaults mean hidden, side by side, with the right pane
   * taking half.
   */
  private data class SplitState(
    val enabled: Boolean = false,
    val stacked: Boolean = false,
    val rightFraction: Float = 0.5f,
  )

  /**
   * Last extent reported by the layout's onResizableExtent callback; it stays 0 until the layout
   * reports one.
   */
  var resizableExtent = 0
    private set

  /**
   * Backed by Compose snapshot state, so assigning a new SplitState recomposes the content below.
   */
  private var split by mutableStateOf(SplitState())

  init {
    addView(
      ComposeView(context).apply {
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
          // The layout takes the first pane's share, derived from the right pane's share, so a
          // rightFraction of 0.3 gives the first pane 0.7.
          ViewerPaneLayout(
            enabled = split.enabled,
            stacked = split.stacked,
            firstFraction = 1f - split.rightFraction,
            swapped = false,
            // The browser pane stays composed while hidden: its NavHostFragment keeps its container.
            retainHiddenPane = true,
            modifier = Modifier.fillMaxSize(),
            onResizableExtent = { resizableExtent = it },
            first =
              @Composable {
                // The pane View is built only when the factory runs, not when the host is
                // constructed.
                AndroidView(
                  factory = { first() },
                  modifier = Modifier.fillMaxSize(),
                )
              },
            second =
              @Composable {
                AndroidView(
                  factory = { second() },
                  modifier = Modifier.fillMaxSize(),
                )
              },
            divider =
              @Composable {
                AndroidView(
                  factory = { divider },
                  modifier = Modifier.fillMaxSize(),
                )
              },
            bottomSettings =
              @Composable {
                IconButton(
                  onClick = onSettings,
                  modifier = Modifier.fillMaxSize(),
                ) {
                  // The tint colour is resolved from this host view's theme through
                  // textColorPrimary.
                  Icon(
                    painter = painterResource(R.drawable.ic_more),
                    contentDescription = stringResource(R.string.settings),
                    tint = Color(MaterialColors.getColor(this@ViewerSplitHost, android.R.attr.textColorPrimary)),
                  )
                }
              },
          )
        }
      },
      LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
    )
  }

  fun configure(stacked: Boolean, rightFraction: Float) {
    // Keeps enabled as it is; only orientation and size change.
    split = split.copy(stacked = stacked, rightFraction = rightFraction)
  }

  fun setSplitVisible(visible: Boolean) {
    // Leaves stacked and rightFraction untouched, so showing the split again restores the earlier
    // layout.
    split = split.copy(enabled = visible)
  }
}
