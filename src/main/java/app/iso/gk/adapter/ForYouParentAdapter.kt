/*
 * Lists albums as rows, each with a title and a child list of its media, all sharing one
 * GallerySelection. When the selection changes, every album's media is collected and passed with
 * the selection to CrossAlbumSelection.sync. Every row then gets a "selection" payload, so it
 * refreshes only its selection state instead of fully rebinding. restoreViewerSelection reloads
 * the ids held on App by the viewer, keeping only those still present in the current albums.
 */
package app.iso.gk.adapter

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.navigation.Navigation
import androidx.recyclerview.widget.ListAdapter
import app.iso.gk.R
import app.iso.gk.databinding.CardForYouParentBinding
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.CrossAlbumSelection
import app.iso.gk.utils.DiffUtils
import app.iso.gk.utils.GallerySelection
import app.iso.gk.viewholder.ForYouParentViewHolder

class ForYouParentAdapter(private val activity: Activity) :
        ListAdapter<Album, ForYouParentViewHolder>(DiffUtils.FOR_YOU_DIFF_CALLBACK) {

    /**
     * One selection object is handed to every child list, so picks can span albums.
     */
    private val selection = GallerySelection()

    init {
        selection.onChanged = {
            val allMedia = ArrayList<MediaItemObj>()
            for (i in 0 until currentList.size) {
                allMedia.addAll(currentList[i].mediaItems)
            }
            CrossAlbumSelection.sync(allMedia, selection)
            notifyItemRangeChanged(0, itemCount, "selection")
        }
    }

    fun restoreViewerSelection() {
        // When the viewer's multi-select is off, any leftover selection is cleared.
        if (!App.viewerMultiSelectActive) {
            selection.clear()
            return
        }
        // With no albums loaded there is nothing to intersect against, so the selection is left as
        // it is.
        if (currentList.isEmpty()) return
        val allMedia = ArrayList<MediaItemObj>()
        for (i in 0 until currentList.size) {
            allMedia.addAll(currentList[i].mediaItems)
        }
        // Ids are compared as strings, the same type as App.viewerSelectedMediaIds.
        val visibleKeys = allMedia.mapTo(HashSet()) { it.id.toString() }
        selection.replace(App.viewerSelectedMediaIds.intersect(visibleKeys))
    }

    override fun onBindViewHolder(holder: ForYouParentViewHolder, position: Int, payloads: MutableList<Any>) {
        // Any payload means only the selection state changed, so the title and child list are not
        // rebound.
        if (payloads.isNotEmpty()) {
            holder.refreshSelection()
            return
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    override fun onViewAttachedToWindow(holder: ForYouParentViewHolder) {
        super.onViewAttachedToWindow(holder)
        // A row coming back on screen is refreshed so its selection state matches the shared
        // selection.
        holder.refreshSelection()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ForYouParentViewHolder = ForYouParentViewHolder(
                    CardForYouParentBinding.inflate(LayoutInflater.from(parent.context), parent, false),
            )

    override fun onBindViewHolder(holder: ForYouParentViewHolder, position: Int) {
        val currentAlbum = getItem(position)
        val mediaItems = currentAlbum.mediaItems

        holder.setTitle(currentAlbum.name)
        holder.setupRecyclerViewChild(mediaItems, activity, selection)

        holder.itemView.setOnClickListener { view ->
            App.mediaItems = mediaItems
            val args = Bundle()
            args.putString("albumNameKey", currentAlbum.name)
            currentAlbum.folderPath?.let { args.putString("albumFolderKey", it) }
            Navigation.findNavController(view).navigate(R.id.action_albumsFragment_to_albumInfoFragment, args)
        }
    }
}
