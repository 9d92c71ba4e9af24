/*
 * Sets the header's photo and video buttons selected from the media type, and restyles each one's
 * first icon and label through setHeaderFilterActive.
 */
package app.iso.gk.utils

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children

/** Marks the header's photo and video count buttons for the album media filter (1 photos, 3 videos). */
object AlbumMediaFilterButtons {
    fun renderButtons(photos: View, videos: View, mediaType: Int) {
        render(photos, mediaType == 1)
        render(videos, mediaType == 3)
    }

    private fun render(button: View, active: Boolean) {
        button.isSelected = active
        // A button that isn't a group, or lacks an ImageView or TextView child, keeps only its
        // selected state.
        val children = (button as? ViewGroup)?.children ?: return
        val icon = children.filterIsInstance<ImageView>().firstOrNull() ?: return
        val count = children.filterIsInstance<TextView>().firstOrNull() ?: return
        setHeaderFilterActive(icon, count, active)
    }
}
