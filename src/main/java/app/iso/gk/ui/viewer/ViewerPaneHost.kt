/*
 * Declares the media lists and open calls a pane host provides; openStarredSplit returns false
 * unless an implementation overrides it.
 */
package app.iso.gk.ui.viewer

import android.view.View
import app.iso.gk.model.MediaItemObj

interface ViewerPaneHost {
    var browserMediaItems: List<MediaItemObj>
    var leftBrowserMediaItems: List<MediaItemObj>
    fun openPaneMedia(items: List<MediaItemObj>, index: Int, source: View? = null): Boolean
    fun openStarredSplit(entry: SplitViewBookmarks.Entry): Boolean = false
}
