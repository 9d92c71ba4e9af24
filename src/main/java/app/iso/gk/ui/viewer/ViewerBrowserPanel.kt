package app.iso.gk.ui.viewer

import androidx.fragment.app.Fragment
import app.iso.gk.R
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj

/**
 * Reads and writes the left or main list of a ViewerPaneHost activity, and the app-wide list when
 * there is none.
 */
var Fragment.browserMediaItems: List<MediaItemObj>
    get() = (activity as? ViewerPaneHost)?.let { host ->
        if (inLeftBrowser()) {
            host.leftBrowserMediaItems
        } else {
            host.browserMediaItems
        }
    } ?: App.mediaItems
    set(value) {
        (activity as? ViewerPaneHost)
            ?.apply {
                if (inLeftBrowser()) {
                    leftBrowserMediaItems = value
                } else {
                    browserMediaItems = value
                }
            }
            ?: run { App.mediaItems = value }
    }

private fun Fragment.inLeftBrowser(): Boolean {
    var current: Fragment? = this
    while (current != null) {
        // Any ancestor hosted in the left browser container counts as left.
        if (current.id == R.id.viewerLeftBrowserHost) return true
        current = current.parentFragment
    }
    return false
}
