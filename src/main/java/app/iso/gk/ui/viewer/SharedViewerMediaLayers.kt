/*
 * Moves the player, photo and touch-zone views from the binding's root into a single ComposeView
 * built with ViewerMediaLayers. The media slot stacks playerView and then photoView, and the
 * gestures slot holds touchZones. The new layer is inserted at the bottom of the root and returned
 * to the caller.
 */
package app.iso.gk.ui.viewer

import android.view.View
import android.widget.RelativeLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.viewinterop.AndroidView
import app.iso.gk.databinding.ActivityVideoPlayerBinding
import app.obvoto.shared.screens.ViewerMediaLayers

/**
 * Moves the player, photo and touch-zone views into a [ComposeView] placed at the
 * bottom of the root layout and returns that view.
 */
fun ActivityVideoPlayerBinding.installMediaLayers(): View {
  val contentRoot = root
  // Each view is detached first because AndroidView's factory attaches it to a new parent.
  contentRoot.removeView(playerView)
  contentRoot.removeView(photoView)
  contentRoot.removeView(touchZones)

  // Adding the layer at index 0 puts it first in drawing order, so it sits behind the root's
  // remaining children. MATCH_PARENT makes it fill the root.
  return ComposeView(contentRoot.context).apply {
    setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    setContent {
      // Within the media slot, photoView is composed after playerView.
      ViewerMediaLayers(
        media = {
          AndroidView(
            factory = { playerView },
            modifier = Modifier.fillMaxSize()
          )
          AndroidView(
            factory = { photoView },
            modifier = Modifier.fillMaxSize()
          )
        },
        gestures = {
          AndroidView(
            factory = { touchZones },
            modifier = Modifier.fillMaxSize()
          )
        }
      )
    }
  }.also { layer ->
    contentRoot.addView(
      layer, 0,
      RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.MATCH_PARENT
      )
    )
  }
}
