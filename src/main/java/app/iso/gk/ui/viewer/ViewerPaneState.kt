/*
 * Plain mutable fields on a ViewModel keep the viewer panes' item lists, positions, mute flags and
 * playback offset across configuration changes; nothing here notifies observers when a field
 * changes.
 */
package app.iso.gk.ui.viewer

import androidx.lifecycle.ViewModel
import app.iso.gk.model.MediaItemObj

/** UI state for the viewer panes. */
internal class ViewerPaneState : ViewModel() {
  var leftBrowserItems: List<MediaItemObj> = emptyList()
  var browserItems: List<MediaItemObj> = emptyList()
  var rightItems: List<MediaItemObj> = emptyList()
  var position: Int = 0
  var rightPosition: Int = 0
  var rightWasPlaying: Boolean = true

  var leftMuted: Boolean? = null

  var rightMuted: Boolean? = null

  // Right-pane playback position in milliseconds.
  var rightPlaybackMs: Long = 0L

  var viewerItems: List<MediaItemObj>? = null
}
