/*
 * Resolves a touch point on the RecyclerView to the selection details of the item beneath it. It
 * asks whichever of the three known view holder types was hit for its details, and yields null
 * when no child is under the touch or the holder is of another type.
 */
package app.iso.gk.utils

import android.view.MotionEvent
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.viewholder.MediaListViewHolder
import app.iso.gk.viewholder.PhotoViewHolder
import app.iso.gk.viewholder.VideoViewHolder

class MediaDetailsLookup(private val recyclerView: RecyclerView) : ItemDetailsLookup<String>() {
    override fun getItemDetails(e: MotionEvent): ItemDetails<String>? {
        val view = recyclerView.findChildViewUnder(e.x, e.y) ?: return null
        val vh = recyclerView.getChildViewHolder(view)
        return when (vh) {
            is PhotoViewHolder -> vh.getItemDetailsLookup()
            is VideoViewHolder -> vh.getItemDetailsLookup()
            is MediaListViewHolder -> vh.getItemDetailsLookup()
            else -> null
        }
    }
}
