/*
 * Binds one video tile in a selectable grid: the thumbnail, a duration caption with a play
 * indicator, and the status and selection badges. The favorite and pinned flags are kept in fields
 * and sent together to SharedStatusBadges whenever either one changes or the selection circle is
 * updated, so every update carries the full badge state. The id stored by setMediaId becomes the
 * selection key that getItemDetailsLookup reports to the RecyclerView selection library, together
 * with the holder's current adapter position.
 */
package app.iso.gk.viewholder

import android.content.Context
import androidx.core.view.isVisible
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.databinding.CardVideoBinding
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.NewMediaIndicatorPrefs
import app.iso.gk.utils.SharedStatusBadges
import app.iso.gk.utils.getDuration
import app.iso.gk.utils.setMediaThumbnail
import com.bumptech.glide.Glide

class VideoViewHolder(val binding: CardVideoBinding) : RecyclerView.ViewHolder(binding.root) {
    private val caption = SharedVideoCaption(binding)
    private val playIndicator = SharedPlayIndicator(binding.play)
    private val content = SharedMediaTileContent(binding.root, binding.thumbnail, caption.view, playIndicator.view)
    /**
     * Built on first use, so the badge helper is only created once a badge or selection update
     * needs it.
     */
    private val selectionBadges by lazy {
        SharedStatusBadges(binding.selectionCircle, binding.iconFavorite, binding.pinBadge, binding.sdBadge)
    }
    private var mediaId: String? = null
    private var favoriteBadgeShown = false
    private var pinBadgeShown = false
    /**
     * Both remembered flags are passed on each call, so updating one of them never resets the
     * other.
     */
    private fun updatePriorityBadge() {
        selectionBadges.show(favoriteBadgeShown, pinBadgeShown)
    }

    fun setThumbnail(mediaItem: MediaItemObj) {
        setMediaThumbnail(binding.thumbnail, mediaItem)
    }

    fun clearThumbnail(context: Context) {
        // Cancels any pending Glide load for this view and releases its image, so an earlier
        // request cannot fill the view after the holder is reused.
        Glide.with(context.applicationContext).clear(binding.thumbnail)
    }

    fun setDuration(videoDuration: Long) {
        playIndicator.visible = true
        caption.duration = videoDuration.getDuration()
    }

    /**
     * pinned defaults to false, so a caller that leaves it out clears the pin badge.
     */
    fun showMediaBadges(sd: Boolean, isNew: Boolean, pinned: Boolean = false) {
        pinBadgeShown = pinned
        binding.iconFavorite.translationY = 0f
        // The new badge appears only when isNew is true and NewMediaIndicatorPrefs.enabled returns
        // true for this view's context.
        binding.sdBadge.isVisible = sd; binding.newBadge.isVisible = isNew && NewMediaIndicatorPrefs.enabled(binding.root.context)
        updatePriorityBadge()
    }

    fun showSelectionOverlay(show: Boolean) { binding.selectionOverlay.isVisible = false }

    fun showFavoriteIndicator(show: Boolean) {
        favoriteBadgeShown = show
        updatePriorityBadge()
    }
    
    fun setMediaId(id: String) {
        mediaId = id
    }
    
    fun getItemDetailsLookup(): ItemDetailsLookup.ItemDetails<String> {
        return object : ItemDetailsLookup.ItemDetails<String>() {
            /**
             * The position is read when the selection library asks, not at bind time, so it
             * follows later moves; it can be RecyclerView.NO_POSITION while the holder is not
             * bound.
             */
            override fun getPosition(): Int = bindingAdapterPosition
            /**
             * Stays null until setMediaId is called, and in that case the item reports no
             * selection key.
             */
            override fun getSelectionKey(): String? = mediaId
        }
    }
    /**
     * The checked state drives the drawable and isSelected, while the description stays the same;
     * the badges are then refreshed because SharedStatusBadges also holds the selection circle.
     */
    fun showSelectionCircle(show: Boolean, checked: Boolean) {
        binding.selectionCircle.isVisible = show
        binding.btnExpandMedia.isVisible = show
        binding.sdBadge.translationX = 0f
        binding.selectionCircle.setImageResource(if (checked) R.drawable.ic_select_checked else R.drawable.ic_select_unchecked)
        binding.selectionCircle.contentDescription = binding.root.context.getString(R.string.select)
        binding.selectionCircle.isSelected = checked
        updatePriorityBadge()
    }

    fun setOnExpandViewerClick(listener: () -> Unit) = binding.btnExpandMedia.setOnClickListener { listener() }
    fun setOnSelectionCircleClick(listener: () -> Unit) = binding.selectionCircle.setOnClickListener { listener() }
}
