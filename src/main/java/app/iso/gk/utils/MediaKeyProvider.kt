/*
 * Maps adapter positions to selection keys built from media ids, and back. getKey gives an empty
 * string where no media sits; getPosition scans currentList linearly and converts the index to an
 * adapter position, or NO_POSITION.
 */
package app.iso.gk.utils

import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.adapter.LibraryAdapter

class MediaKeyProvider(private val adapter: LibraryAdapter) : ItemKeyProvider<String>(ItemKeyProvider.SCOPE_CACHED) {
    override fun getKey(position: Int): String {
        return adapter.getMediaForAdapterPosition(position)?.id?.toString() ?: ""
    }

    override fun getPosition(key: String): Int {
        val mediaIndex = adapter.currentList.indexOfFirst { it.id.toString() == key }
        return if (mediaIndex == -1) RecyclerView.NO_POSITION
        else adapter.getAdapterPositionForMediaIndex(mediaIndex)
    }
}
