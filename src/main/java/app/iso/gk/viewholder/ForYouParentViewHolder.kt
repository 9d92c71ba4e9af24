/*
 * Binds one section of a nested list: a title plus a child RecyclerView of media items, shown
 * through a library adapter that shares the caller's selection object.
 */
package app.iso.gk.viewholder

import android.app.Activity

import androidx.recyclerview.widget.RecyclerView

import app.iso.gk.adapter.LibraryAdapter
import app.iso.gk.databinding.CardForYouParentBinding
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.GallerySelection

class ForYouParentViewHolder(private val binding: CardForYouParentBinding) : RecyclerView.ViewHolder(binding.root) {

    fun setTitle(title: String) {
        binding.txtTitle.text = title
    }

    fun setupRecyclerViewChild(mediaItems: List<MediaItemObj>, activity: Activity, selection: GallerySelection) {
        // Each call builds a new adapter and replaces the old one. The selection is set before the
        // list is submitted.
        val adapter = LibraryAdapter(activity)
        adapter.selection = selection
        binding.recyclerViewChild.adapter = adapter
        adapter.submitList(mediaItems)
    }

    /**
     * Does nothing if the child adapter is unset or is not a LibraryAdapter.
     */
    fun refreshSelection() {
        (binding.recyclerViewChild.adapter as? LibraryAdapter)?.refreshMultiSelectControls()
    }
}
