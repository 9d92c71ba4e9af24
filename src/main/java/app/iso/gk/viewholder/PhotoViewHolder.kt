/*
 * Binds one media tile in a selectable grid: thumbnail, a caption for audio and unrecognized
 * media, status badges, and the selection circle with its expand button. The favorite and pin
 * flags are kept in two fields and sent together to SharedStatusBadges. Any call that changes
 * either flag, or redraws the selection circle, re-applies both, so neither is lost. The id given
 * to setMediaId becomes the selection key returned by getItemDetailsLookup, so it must be set
 * while binding.
 */
package app.iso.gk.viewholder

import android.content.Context
import android.view.View
import android.widget.FrameLayout

import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

import app.iso.gk.R
import app.iso.gk.databinding.CardPhotoBinding
import app.iso.gk.model.MediaItemObj
import app.iso.gk.model.isAudio
import app.iso.gk.model.isImage
import app.iso.gk.model.isVideo
import app.iso.gk.utils.NewMediaIndicatorPrefs
import app.iso.gk.utils.SharedStatusBadges
import app.iso.gk.utils.getDuration
import app.iso.gk.utils.setMediaThumbnail

import com.bumptech.glide.Glide

class PhotoViewHolder(val binding: CardPhotoBinding) : RecyclerView.ViewHolder(binding.root) {
    private val caption = SharedPhotoCaption(binding)
    private val content = SharedMediaTileContent(binding.root as FrameLayout, binding.thumbnail, binding.songDetails)
    /**
     * Created on the first badge update, not when the holder is constructed.
     */
    private val selectionBadges by lazy {
        SharedStatusBadges(binding.selectionCircle, binding.iconFavorite, binding.pinBadge, binding.sdBadge)
    }
    private var favoriteBadgeShown = false
    private var pinBadgeShown = false
    private fun updatePriorityBadge() = selectionBadges.show(favoriteBadgeShown, pinBadgeShown)

    /**
     * Stays null until setMediaId is called, and the selection key is null until then.
     */
    private var mediaId: String? = null

    fun setThumbnail(mediaItem: MediaItemObj) {
        setMediaThumbnail(binding.thumbnail, mediaItem)
        val isAudio = mediaItem.isAudio()
        // A type that is neither image, video nor audio is treated like audio for the caption
        // area, but it gets no duration.
        val unknown = !mediaItem.isImage() && !mediaItem.isVideo() && !isAudio
        binding.songDetails.visibility = if (isAudio || unknown) View.VISIBLE else View.GONE
        // Uses nameRaw unless it is null or blank; a nameRaw of "  " falls back to name.
        caption.title = if (isAudio || unknown) mediaItem.nameRaw?.takeUnless { it.isBlank() } ?: mediaItem.name else ""
        caption.duration = if (isAudio) mediaItem.duration.getDuration() else null
    }

    fun clearThumbnail(context: Context) {
        // Clears the Glide request for the thumbnail view through the application context.
        Glide.with(context.applicationContext).clear(binding.thumbnail)
    }

    fun showMediaBadges(sd: Boolean, isNew: Boolean, pinned: Boolean = false) {
        // pinned defaults to false, so a caller that leaves it out clears the pin badge.
        pinBadgeShown = pinned
        binding.iconFavorite.translationY = 0f
        binding.sdBadge.visibility = if (sd) View.VISIBLE else View.GONE
        // The new badge needs both isNew and the user preference to be on.
        binding.newBadge.visibility = if (isNew && NewMediaIndicatorPrefs.enabled(binding.root.context)) View.VISIBLE else View.GONE
        updatePriorityBadge()
    }

    fun showSelectionOverlay(show: Boolean) {
        binding.selectionOverlay.visibility = View.GONE
    }

    fun showFavoriteIndicator(show: Boolean) {
        favoriteBadgeShown = show
        updatePriorityBadge()
    }

    fun setMediaId(id: String) {
        mediaId = id
    }

    fun getItemDetailsLookup(): ItemDetailsLookup.ItemDetails<String> {
        return object : ItemDetailsLookup.ItemDetails<String>() {
            override fun getPosition() = bindingAdapterPosition

            override fun getSelectionKey() = mediaId
        }
    }

    fun showSelectionCircle(show: Boolean, checked: Boolean) {
        // The expand button is shown and hidden together with the selection circle.
        binding.selectionCircle.visibility = if (show) View.VISIBLE else View.GONE
        binding.btnExpandMedia.visibility = if (show) View.VISIBLE else View.GONE
        binding.sdBadge.translationX = 0f
        binding.selectionCircle.setImageResource(
            if (checked) R.drawable.ic_select_checked else R.drawable.ic_select_unchecked,
        )
        binding.selectionCircle.contentDescription = binding.root.context.getString(R.string.select)
        binding.selectionCircle.isSelected = checked
        // Re-applies the favorite and pin badges after the selection state changes.
        updatePriorityBadge()
    }

    fun setOnExpandViewerClick(listener: () -> Unit) {
        binding.btnExpandMedia.setOnClickListener { listener() }
    }

    fun setOnSelectionCircleClick(listener: () -> Unit) {
        binding.selectionCircle.setOnClickListener { listener() }
    }
}
