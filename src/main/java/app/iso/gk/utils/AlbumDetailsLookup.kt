/*
 * Maps a touch event to the selection details of the album row under it, for either the grid or
 * the list view holder.
 */
package app.iso.gk.utils

import android.view.MotionEvent
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.viewholder.AlbumListViewHolder
import app.iso.gk.viewholder.AlbumViewHolder

class AlbumDetailsLookup(private val recyclerView: RecyclerView) : ItemDetailsLookup<String>() {
    override fun getItemDetails(e: MotionEvent): ItemDetails<String>? {
        val view = recyclerView.findChildViewUnder(e.x, e.y)
        // Returns null when no child is under the point or the holder is of another type, which
        // the selection library treats as no item.
        return when (val holder = view?.let(recyclerView::getChildViewHolder)) {
            is AlbumViewHolder -> holder.getItemDetailsLookup()
            is AlbumListViewHolder -> holder.getItemDetailsLookup()
            else -> null
        }
    }
}
