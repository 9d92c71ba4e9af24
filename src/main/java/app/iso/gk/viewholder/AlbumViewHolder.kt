/*
 * Binds an album card whose cover is a tile of up to four thumbnails, with an optional album
 * summary and badge, selection and expand controls. setThumbnails caches the cover keys it last
 * drew. If the keys match and every visible slot's image is loaded or loading, it returns early;
 * otherwise it redraws the slots and sets the tile count. Callers set the name, counts and key
 * through separate setters, and the key stored in itemView.tag doubles as the selection key.
 * clearThumbnails and showPlaceholderCover reset the key cache so the next setThumbnails always
 * redraws.
 */
package app.iso.gk.viewholder

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.core.view.isVisible
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

import app.iso.gk.databinding.CardAlbumBinding
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.custom.AlbumTileLayout
import app.iso.gk.utils.AlbumItemControls
import app.iso.gk.utils.AlbumTileContent
import app.iso.gk.utils.setMediaThumbnail
import app.obvoto.shared.controls.AlbumStorageLocation

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.DrawableImageViewTarget

class AlbumViewHolder(
    private val binding: CardAlbumBinding,
    useAlbumSummary: Boolean = true,
    interactiveCover: Boolean = false,
    caption: (@Composable () -> Unit)? = null,
) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Covers from the last full redraw. Null forces the next setThumbnails call to redraw.
     */
    private var coverKeys: List<AlbumTileContent.Cover>? = null
    private val summary = if (useAlbumSummary) SharedAlbumSummary(binding) else null
    /**
     * The cover's parent must be an AlbumTileLayout, or the cast throws while the holder is built.
     * summary is declared above this block so the default caption can use it. The caption renders
     * the summary content only when a summary exists.
     */
    private val coverLayout = run {
        (binding.albumCover.parent as AlbumTileLayout).handlesCoverPress = !interactiveCover
        SharedAlbumCover(binding, !interactiveCover, caption ?: @Composable { if (summary != null) summary.Content() })
    }
    private val layouts = listOf(
        binding.layout1,
        binding.layout2,
        binding.layout3,
        binding.layout4
    )
    /**
     * Play icons in the same order as layouts, so the same index refers to the same slot.
     */
    private val playIndicators = layouts.map { it.play }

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

    fun setThumbnails(
        mediaItems: List<MediaItemObj>,
        previewCount: Int
    ) {
        val nextKeys = AlbumTileContent.covers(mediaItems, previewCount)
        // The number of slots is clamped to 1 to 4, e.g. previewCount 6 with 10 items shows 4, and
        // previewCount 0 shows 1.
        val visible = mediaItems.take(previewCount.coerceIn(1, 4))
        if (coverKeys == nextKeys) {
            // PDF and audio slots always count as reusable. Every other visible slot needs a Glide
            // request that is complete or running, or the whole tile is redrawn.
            val reusable = visible.indices.all {
                val media = visible[it]
                media.isPdf || media.isAudio || with(DrawableImageViewTarget(layouts[it].thumbnail).request) {
                    this != null && (this.isComplete || this.isRunning)
                }
            }
            if (reusable) return
        }
        coverKeys = nextKeys
        // The tile count is set before the slots are filled, and unused slots are hidden below.
        coverLayout.count = visible.size
        layouts.forEachIndexed { index, layout ->
            val media = visible.getOrNull(index)
            layout.root.isVisible = media != null

            if (media != null) {
                if (media.uri != null) {
                    layout.thumbnail.setMediaThumbnail(media)
                } else {
                    // A slot whose item has no URI is cleared and emptied rather than left showing
                    // an earlier image.
                    Glide.with(layout.thumbnail).clear(layout.thumbnail)
                    layout.thumbnail.setImageDrawable(null)
                }
                playIndicators[index].isVisible = media.isVideo
            } else {
                // Glide is only cleared for hidden slots that still hold a drawable.
                if (layout.thumbnail.drawable != null) {
                    Glide.with(layout.thumbnail).clear(layout.thumbnail)
                }
                playIndicators[index].isVisible = false
            }
        }
    }

    /**
     * Resets the key cache and shows a single-slot tile without play icons. Thumbnail images are
     * left as they are.
     */
    fun showPlaceholderCover() {
        coverKeys = null
        coverLayout.count = 1
        playIndicators.forEach { it.isVisible = false }
    }

    /**
     * Clears all four slots through the application context and drops the key cache so the next
     * setThumbnails reloads them.
     */
    fun clearThumbnails(context: Context) {
        coverKeys = null
        Glide.with(context.applicationContext).clear(binding.layout1.thumbnail)
        Glide.with(context.applicationContext).clear(binding.layout2.thumbnail)
        Glide.with(context.applicationContext).clear(binding.layout3.thumbnail)
        Glide.with(context.applicationContext).clear(binding.layout4.thumbnail)
    }

    fun clearIcPlay() {
        playIndicators.forEach { it.isVisible = false }
    }

    fun setName(name: String) {
        summary?.title = name
    }

    /**
     * Each summary setter does nothing when the holder was built without a summary.
     */
    fun setNrItems(nrItems: Int) {
        summary?.total = nrItems.toString()
    }

    fun setMediaTypeCounts(album: Album) {
        summary?.photos = album.photoCount
        summary?.videos = album.videoCount
    }

    fun setAlbumKey(albumKey: String) {
        itemView.tag = albumKey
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

    fun showSelectionOverlay(show: Boolean) {
        // A selected card is dimmed to 55% opacity and marked activated.
        itemView.alpha = if (show) 0.55f else 1f
        itemView.isActivated = show
    }

    /** Key-aware details for SelectionTracker. */
    fun getItemDetailsLookup(): ItemDetailsLookup.ItemDetails<String> {
        return object : ItemDetailsLookup.ItemDetails<String>() {
            override fun getPosition(): Int = bindingAdapterPosition
            /**
             * The key is whatever setAlbumKey last put in the tag. It is null if the tag is not a
             * String.
             */
            override fun getSelectionKey(): String? = itemView.tag as? String
        }
    }

    /**
     * Shows or hides the per-item selection circle on the album card and toggles the
     * cover's expand control along with it.
     */
    fun showSelectionCircle(show: Boolean, checked: Boolean) {
        controls.showSelectionCircle(show, checked)
        coverLayout.showExpand = show
    }

    /** Wires the selection circle's direct select/deselect tap. */
    fun setOnSelectionCircleClick(listener: () -> Unit) {
        controls.setOnSelectionCircleClick(listener)
    }

    /** Wires the album expand control's tap. */
    fun setOnExpandViewerClick(listener: () -> Unit) {
        controls.setOnExpandViewerClick(listener)
    }
}
