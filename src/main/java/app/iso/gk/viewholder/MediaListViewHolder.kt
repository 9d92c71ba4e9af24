/*
 * Binds one media list row: a thumbnail, a play indicator, a title, a folder path and a details
 * line. The favorite and pin flags are stored as fields, so every badge refresh hands the shared
 * badge helper the latest pair. The row's media id is its selection key for the RecyclerView
 * selection library.
 */
package app.iso.gk.viewholder

import android.content.Context
import android.view.View

import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

import app.iso.gk.R
import app.iso.gk.databinding.CardMediaListBinding
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.NewMediaIndicatorPrefs
import app.iso.gk.utils.SharedStatusBadges
import app.iso.gk.utils.getDuration
import app.iso.gk.utils.getSize
import app.iso.gk.utils.setMediaThumbnail

import com.bumptech.glide.Glide

class MediaListViewHolder(
    val binding: CardMediaListBinding
) : RecyclerView.ViewHolder(binding.root) {

    private val summary = SharedMediaListSummary(binding)
    private val playIndicator = SharedPlayIndicator(binding.play)

    /**
     * Set in bind. Until the first bind it is null, so the selection key is null too.
     */
    private var mediaId: String? = null
    /**
     * Stored so that updating one badge flag does not drop the other.
     */
    private var favoriteBadgeShown = false
    private var pinBadgeShown = false

    private val selectionBadges by lazy {
        SharedStatusBadges(
            binding.selectionCircle,
            binding.iconFavorite,
            binding.pinBadge,
            binding.sdBadge
        )
    }

    /**
     * Uses the stored flags rather than arguments, so each caller sets its own flag first.
     */
    private fun updatePriorityBadge() {
        selectionBadges.show(
            favoriteBadgeShown,
            pinBadgeShown
        )
    }

    fun bind(mediaItem: MediaItemObj, selected: Boolean, favorite: Boolean) {
        mediaId = mediaItem.id.toString()
        binding.thumbnail.setMediaThumbnail(mediaItem)
        playIndicator.visible = mediaItem.isVideo
        favoriteBadgeShown = favorite
        updatePriorityBadge()
        // Falls back to name when nameRaw is null. The path falls back to folderName and then to
        // the literal Unknown.
        summary.title = mediaItem.nameRaw ?: mediaItem.name
        summary.path = mediaItem.folderPath ?: mediaItem.folderName ?: "Unknown"
        summary.detail = buildDetails(mediaItem)
        showSelectionOverlay(selected)
    }

    fun showFavoriteIndicator(show: Boolean) {
        favoriteBadgeShown = show
        updatePriorityBadge()
    }

    fun clearThumbnail(context: Context) {
        Glide.with(context.applicationContext).clear(binding.thumbnail)
    }

    fun showMediaBadges(sd: Boolean, isNew: Boolean, pinned: Boolean = false) {
        pinBadgeShown = pinned
        updatePriorityBadge()
        binding.iconFavorite.translationY = 0f
        binding.sdBadge.visibility = if (sd) View.VISIBLE else View.GONE
        // The new badge also needs the indicator preference to be enabled; isNew alone does not
        // show it.
        binding.newBadge.visibility = if (isNew && NewMediaIndicatorPrefs.enabled(binding.root.context)) View.VISIBLE else View.GONE
        updatePriorityBadge()
    }

    fun showSelectionOverlay(show: Boolean) {
        binding.selectionOverlay.visibility = View.GONE
    }

    /**
     * An image with size 0 yields only the date. A video with a positive size and duration yields
     * three parts, such as date - size - duration.
     */
    private fun buildDetails(mediaItem: MediaItemObj): String {
        return mutableListOf<String>().apply {
            add(mediaItem.dayMonthYear)

            if (mediaItem.size > 0) {
                add(mediaItem.size.getSize(binding.root.context))
            }

            if ((mediaItem.isVideo || mediaItem.isAudio) && mediaItem.duration > 0) {
                add(mediaItem.duration.getDuration())
            }

        }.joinToString(" - ")
    }

    fun getItemDetailsLookup(): ItemDetailsLookup.ItemDetails<String> {
        return object : ItemDetailsLookup.ItemDetails<String>() {
            /**
             * Reads bindingAdapterPosition at call time, so it follows the row after it moves.
             */
            override fun getPosition(): Int = bindingAdapterPosition
            override fun getSelectionKey(): String? = mediaId
        }
    }

    /**
     * The expand button shows and hides together with the circle. The checked flag sets both the
     * icon and isSelected.
     */
    fun showSelectionCircle(show: Boolean, checked: Boolean) {
        binding.selectionCircle.visibility = if (show) View.VISIBLE else View.GONE
        binding.btnExpandMedia.visibility = if (show) View.VISIBLE else View.GONE
        binding.sdBadge.translationX = 0f
        binding.selectionCircle.setImageResource(
            if (checked) R.drawable.ic_select_checked else R.drawable.ic_select_unchecked
        )
        binding.selectionCircle.contentDescription = binding.root.context.getString(R.string.select)
        binding.selectionCircle.isSelected = checked
        updatePriorityBadge()
    }

    fun setOnExpandViewerClick(listener: () -> Unit) {
        binding.btnExpandMedia.setOnClickListener { listener() }
    }

    fun setOnSelectionCircleClick(listener: () -> Unit) {
        binding.selectionCircle.setOnClickListener { listener() }
    }
}
