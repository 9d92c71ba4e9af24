/*
 * Hosts an existing toolbar view and thumbnail strip view inside one ComposeView, laid out by the
 * shared ViewerThumbnailSidebar composable. install must run before sizeTo, because it records the
 * toolbar's height that sizeTo uses. sizeTo then switches this frame between toolbar-only height
 * and full parent height.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.viewinterop.AndroidView
import app.obvoto.shared.screens.ViewerThumbnailSidebar

internal class SharedViewerThumbnailSidebar(
  context: Context,
  attrs: AttributeSet?,
) : FrameLayout(context, attrs) {

  /**
   * Toolbar height in pixels, captured by install; until then it is 0, so a collapsed sizeTo would
   * give zero height.
   */
  private var toolbarHeight: Int = 0

  fun install(
    toolbar: SharedViewerThumbnailToolbar,
    thumbnails: SharedViewerThumbnailStrip,
    overlayToolbar: Boolean = false,
  ) {
    val sidebarWidth = toolbar.layoutParams.width
    toolbarHeight = toolbar.layoutParams.height
    // Clearing first keeps repeated install calls from stacking several ComposeViews.
    removeAllViews()
    val composeView = ComposeView(context).apply {
      setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
      setContent {
        val density = LocalDensity.current
        val chromeHeight = with(density) { toolbarHeight.toDp() }
        // When overlaying, the toolbar keeps its own pixel width converted to dp; otherwise it
        // spans the whole sidebar width.
        val sidebarModifier = if (overlayToolbar) {
          Modifier.width(with(density) { sidebarWidth.toDp() })
        } else {
          Modifier.fillMaxWidth()
        }
        ViewerThumbnailSidebar(
          overlayToolbar = overlayToolbar,
          toolbar = {
            AndroidView(
              factory = { toolbar },
              modifier = sidebarModifier.height(chromeHeight),
            )
          },
          thumbnails = {
            AndroidView(
              factory = { thumbnails },
              modifier = Modifier.fillMaxSize(),
            )
          },
        )
      }
    }
    addView(composeView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
  }

  fun sizeTo(width: Int, expanded: Boolean) {
    val height = if (expanded) LayoutParams.MATCH_PARENT else toolbarHeight
    val params = layoutParams
    // Reassigning layoutParams only on a change avoids a new layout request on every call.
    if (params.width != width || params.height != height) {
      params.width = width
      params.height = height
      layoutParams = params
    }
  }
}
