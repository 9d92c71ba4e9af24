/*
 * Binds one album row in a list: a single cover thumbnail, a text summary (title, folder path,
 * item count, size and date, photo and video counts) and optional track action buttons. bind fills
 * the cover and summary for an album. bindTrackActions is a separate pass that resizes the row and
 * wires the pin, favorite and settings buttons. albumKey and coverKey are cached between binds:
 * albumKey is the selection key, and coverKey lets a rebind of the same cover skip reloading the
 * image. Badge and selection-circle calls are forwarded to a lazily built AlbumItemControls.
 */
package app.iso.gk.viewholder

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageButton

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

import app.iso.gk.R
import app.iso.gk.databinding.CardAlbumListBinding
import app.iso.gk.model.Album
import app.iso.gk.utils.AlbumItemControls
import app.iso.gk.utils.AlbumTileContent
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.getSize
import app.iso.gk.utils.setMediaThumbnail
import app.obvoto.shared.controls.AlbumStorageLocation

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.DrawableImageViewTarget

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AlbumListViewHolder(
    private val binding: CardAlbumListBinding
) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Key from MediaSortUtil for the bound album, also stored in itemView.tag. It stays null until
     * the first bind, so the selection key is null before then.
     */
    private var albumKey: String? = null
    /**
     * Cover last sent to the thumbnail. It is null when there is no cover or after clearThumbnail,
     * which forces the next bind to reload.
     */
    private var coverKey: AlbumTileContent.Cover? = null
    private val actions = SharedAlbumActions(binding)
    private val summary = SharedAlbumListSummary(binding, actions)
    private val playIndicator = SharedPlayIndicator(binding.play)

    /**
     * Built on the first badge or selection call, so rows that never use these controls never
     * create it.
     */
    private val controls: AlbumItemControls by lazy {
        AlbumItemControls(
            binding.selectionCircle,
            binding.btnExpandMedia,
            binding.favoriteBadge,
            binding.pinBadge,
            binding.sdBadge,
            binding.newBadge,
        )
    }

    val albumPlayButton: ImageButton get() = binding.musicAlbumPlay

    fun bind(album: Album, selected: Boolean) {
        albumKey = MediaSortUtil.getAlbumKey(album)
        itemView.tag = albumKey

        // Only the first media item is used as the cover; an empty album takes the null branch
        // below.
        val cover = album.mediaItems.firstOrNull()
        if (cover?.uri == null) {
            coverKey = null
            Glide.with(binding.root).clear(binding.thumbnail)
            binding.thumbnail.setImageDrawable(null)
        } else {
            val next = AlbumTileContent.cover(cover)
            val imageTarget = DrawableImageViewTarget(binding.thumbnail)
            // Reads the request Glide last attached to the thumbnail view. The thumbnail counts as
            // reusable only while that request is complete or still running.
            val reusable = imageTarget.request?.let {
                it.isComplete || it.isRunning
            } ?: false
            // Reload when the cover changed. Also reload when it is the same non-PDF, non-audio
            // cover but its request has finished badly, been cleared or is missing. PDF and audio
            // covers are reloaded only on a key change.
            if (coverKey != next || (!cover.isPdf && !cover.isAudio && !reusable)) {
                binding.thumbnail.setMediaThumbnail(cover)
                coverKey = next
            }
        }

        playIndicator.visible = cover?.isVideo == true
        summary.title = album.name

        // Fallback order: album folder path, then the cover's folder path, then its folder name,
        // then the literal "Unknown".
        summary.path = (
            album.folderPath
                ?: cover?.folderPath
                ?: cover?.folderName
                ?: "Unknown"
        )

        summary.detail = buildDetails(album)
        summary.photos = album.photoCount
        summary.videos = album.videoCount

        showSelectionOverlay(selected)
    }
    fun bindTrackActions(
        album: Album,
        pinned: Boolean,
        favorite: Boolean,
        pin: (() -> Unit)?,
        heart: (() -> Unit)?,
        more: (() -> Unit)?,
    ) {
        // Whether the row is actionable depends only on pin being non-null. If heart or more are
        // null, their buttons still show but clicks do nothing.
        val actionable = pin != null
        val density = itemView.resources.displayMetrics.density
        itemView.layoutParams = itemView.layoutParams.apply {
            // Converts dp to pixels and truncates, e.g. 144 dp at density 2.75 gives 396 px, and
            // 96 dp gives 264 px.
            height = (if (actionable) 144 else 96).dpToPx(density)
        }

        summary.trackActions = actionable
        listOf(
            binding.musicTrackPin,
            binding.musicTrackFavorite,
            binding.musicTrackMore,
        ).forEach { it.isVisible = actionable }

        binding.musicTrackPin.apply {
            isSelected = pinned
            contentDescription = "${if (pinned) "Unpin" else "Pin"} ${album.name}"
            setOnClickListener { pin?.invoke() }
        }
        binding.musicTrackFavorite.apply {
            isSelected = favorite
            // A favorite uses the favorite_active color; otherwise the icon takes the current
            // color of the name text.
            imageTintList = ColorStateList.valueOf(
                if (favorite) ContextCompat.getColor(context, R.color.favorite_active)
                else binding.txtName.currentTextColor
            )
            contentDescription = "${if (favorite) "Unfavorite" else "Favorite"} ${album.name}"
            setOnClickListener { heart?.invoke() }
        }
        binding.musicTrackMore.apply {
            contentDescription = "Settings for ${album.name}"
            setOnClickListener { more?.invoke() }
        }
        actions.update(actionable)
    }

    /**
     * Clears through the application context and resets coverKey so the next bind reloads the
     * cover; the play indicator is hidden too.
     */
    fun clearThumbnail(context: Context) {
        coverKey = null
        Glide.with(context.applicationContext).clear(binding.thumbnail)
        playIndicator.visible = false
    }

    fun setStorageBadgeOffset(pixels: Int) {
        controls.setStorageBadgeOffset(pixels)
    }

    fun showFavorite(favorite: Boolean) {
        controls.showFavorite(favorite)
    }

    fun showPinned(pinned: Boolean) {
        controls.showPinned(pinned)
    }

    fun showMediaBadges(location: AlbumStorageLocation?, isNew: Boolean) {
        controls.showMediaBadges(location, isNew)
    }

    /**
     * The selection state goes to the summary. The separate overlay view is set to GONE whether
     * show is true or false.
     */
    fun showSelectionOverlay(show: Boolean) {
        summary.selected = show
        binding.selectionOverlay.visibility = View.GONE
    }

    /**
     * Parts are joined with " - ", and a zero size or zero date is left out. For example, 12 items
     * with no size gives "12 items - <date>".
     */
    private fun buildDetails(album: Album): String {
        val entries = mutableListOf("${album.mediaCount} items")

        if (album.totalSize > 0) {
            entries.add(album.totalSize.getSize(binding.root.context))
        }

        if (album.latestDateAdded > 0) {
            entries.add(formatDate(album.latestDateAdded))
        }

        return entries.joinToString(" - ")
    }

    /**
     * dateAdded is in seconds, so it is multiplied by 1000 for Date, e.g. 86,400 becomes
     * 86,400,000 ms. The output is the day, the full month name and a four-digit year in the
     * default locale.
     */
    private fun formatDate(dateAdded: Long): String {
        val formatter = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
        return formatter.format(Date(dateAdded * 1000))
    }

    /** Key-aware details for SelectionTracker. */
    fun getItemDetailsLookup(): ItemDetailsLookup.ItemDetails<String> {
        return object : ItemDetailsLookup.ItemDetails<String>() {
            /**
             * bindingAdapterPosition is RecyclerView.NO_POSITION when the holder is not bound to
             * an adapter.
             */
            override fun getPosition(): Int = bindingAdapterPosition
            override fun getSelectionKey(): String? = albumKey
        }
    }

    /** Shows or hides the per-item selection circle and sets its checked state. */
    fun showSelectionCircle(show: Boolean, checked: Boolean) {
        controls.showSelectionCircle(show, checked)
    }

    /** Wires the selection circle's direct select/deselect tap. */
    fun setOnSelectionCircleClick(listener: () -> Unit) {
        controls.setOnSelectionCircleClick(listener)
    }

    /** Wires the album expand control's tap. */
    fun setOnExpandViewerClick(listener: () -> Unit) {
        controls.setOnExpandViewerClick(listener)
    }

    private fun Int.dpToPx(density: Float): Int = (this * density).toInt()
}
