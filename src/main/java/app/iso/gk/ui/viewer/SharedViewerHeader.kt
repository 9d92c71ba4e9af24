/*
 * Moves the header's child views into a Compose ViewerHeader. install records every child, splits
 * the children around the title into leading and trailing slots, and then replaces them all with
 * one ComposeView that hosts them through AndroidView. Each child's visibility is copied into a
 * snapshot state map keyed by the child's index in controlViews. setControlVisibility updates the
 * view and that map, so Slot recomposes and collapses gone controls. setControlVisibility finds
 * its entry through the list that install fills.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.obvoto.shared.screens.ViewerHeader

class SharedViewerHeader constructor(
  context: Context,
  attrs: AttributeSet?
) : FrameLayout(context, attrs) {

  fun install(title: SharedViewerTitle) {
    // The children are captured in layout order here, before removeAllViews detaches them.
    val originalChildren = (0 until childCount).map { getChildAt(it) }
    val titleIndex = originalChildren.indexOf(title)
    // The title must be a direct child, because the leading and trailing split is anchored on it.
    check(titleIndex >= 0)

    // End margins are read now and reapplied as end padding in Slot. Children without margin
    // params get 0.
    val controls = originalChildren.map { view ->
      Control(
        view = view,
        endMarginPx = (view.layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd ?: 0
      )
    }
    // For children [back, title, share, menu], titleIndex is 1, so leading is [back] and trailing
    // is [share, menu]. The title goes in neither list.
    val leading = controls.take(titleIndex)
    val trailing = controls.drop(titleIndex + 1)

    // Keyed by each child's position in layout order, so every child has its own entry.
    controlViews.addAll(originalChildren)
    originalChildren.forEach { view ->
      controlVisibilities[controlViews.indexOf(view)] = view.visibility
    }

    // A view can have only one parent, so the children are detached here before AndroidView
    // reattaches them inside the ComposeView.
    removeAllViews()
    addView(
      ComposeView(context).apply {
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
          ViewerHeader(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
            titleStart = 12.dp,
            titleEnd = 12.dp,
            leading = {
              leading.forEach { control -> Slot(control) }
            },
            title = {
              AndroidView(
                factory = { title },
                modifier = Modifier.fillMaxSize()
              )
            },
            trailing = {
              trailing.forEach { control -> Slot(control) }
            }
          )
        }
      },
      LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT
      )
    )
  }

  /**
   * Changing control.visibility alone would leave Slot's modifier stale, so the state map is
   * updated as well.
   */
  fun setControlVisibility(
    control: View,
    visibility: Int
  ) {
    control.visibility = visibility
    controlVisibilities[controlViews.indexOf(control)] = visibility
  }

  @Composable
  private fun Slot(control: Control) {
    // The stored pixel margin is converted to dp with the current density, so 24 px at density 2
    // becomes 12 dp.
    val gap = with(LocalDensity.current) { control.endMarginPx.toDp() }
    val visibility = controlVisibilities[controlViews.indexOf(control.view)]
    // GONE shrinks the slot to zero size so it takes no room. VISIBLE and INVISIBLE keep the end
    // padding.
    val modifier = when (visibility) {
      View.GONE -> Modifier.size(0.dp)
      else -> Modifier.padding(end = gap)
    }
    AndroidView(
      factory = { control.view },
      modifier = modifier
    )
  }

  private data class Control(
    val view: View,
    val endMarginPx: Int
  )

  /**
   * This is a snapshot map, so the reads in Slot subscribe to recomposition.
   */
  private val controlVisibilities = mutableStateMapOf<Int, Int>()

  private val controlViews = mutableListOf<View>()
}
