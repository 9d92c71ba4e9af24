/*
 * Rebuilds an inflated album-list card so that its thumbnail container is shown inside a Compose
 * BrowseListLayout, next to the summary and actions content. The init block detaches the cover and
 * labels containers and their row from the root, then clears the root's end padding. It then adds
 * a full-size ComposeView at index 0. The labels container's end margin is kept as end padding
 * around the summary. Taps and long presses in the Compose layout are forwarded to actionRoot.
 */
package app.iso.gk.adapter

import android.widget.FrameLayout
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.iso.gk.databinding.CardAlbumListBinding
import app.obvoto.shared.controls.BrowseListLayout

class SharedFilesListRow(
  private val binding: CardAlbumListBinding,
  private val actionRoot: View,
  private val summary: SharedFileEntrySummary,
  private val actions: SharedFilesActions,
) {
  /**
   * The thumbnail's container is passed to AndroidView below, so it must first leave its old
   * parent, because a View can have only one parent.
   */
  private val cover = binding.thumbnail.parent as ViewGroup
  private val labels = binding.txtName.parent as ViewGroup

  init {
    // Take the inflated row apart; the row is laid out by Compose instead.
    (cover.parent as ViewGroup).also { row ->
      row.removeView(cover)
      row.removeView(labels)
      binding.root.removeView(row)
    }

    val labelsEnd = (labels.layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd ?: 0
    // Only the end padding is zeroed; the start, top and bottom padding stay as inflated.
    binding.root.setPaddingRelative(
      binding.root.paddingStart,
      binding.root.paddingTop,
      0,
      binding.root.paddingBottom,
    )

    val composeView = ComposeView(binding.root.context).apply {
      // The composition is disposed when the view detaches from the window or is released from a
      // RecyclerView pool.
      setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
      setContent {
        val labelsEndDp = with(LocalDensity.current) { labelsEnd.toDp() }
        // Click handling stays on actionRoot, so whatever listeners are set there run for taps
        // anywhere in this layout.
        BrowseListLayout(
          modifier = Modifier.fillMaxSize(),
          onClick = { actionRoot.performClick() },
          onLongClick = { actionRoot.performLongClick() },
          thumbnail = {
            AndroidView(
              factory = { cover },
              modifier = Modifier.requiredSize(80.dp),
            )
          },
          summary = {
            val labelsModifier = this
            Box(
              modifier = labelsModifier
                .fillMaxHeight()
                .padding(end = labelsEndDp),
              contentAlignment = Alignment.CenterStart,
            ) {
              summary.Content()
            }
          },
          actions = {
            Box(
              modifier = Modifier
                .width(92.dp)
                .height(48.dp),
              contentAlignment = Alignment.CenterEnd,
            ) {
              actions.Content()
            }
          },
        )
      }
    }
    // Index 0 puts the ComposeView first among the root's children, under any views that remain,
    // and MATCH_PARENT makes it fill the card.
    binding.root.addView(composeView, 0, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT,
    ))
  }
}
