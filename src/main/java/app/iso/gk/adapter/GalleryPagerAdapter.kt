/*
 * Shows media items as pager pages, converting each adapter position to a media index through
 * MediaViewerPositionUtil, so the page count may differ from the list size. Binding loads the
 * image, sets up zoom only for non-videos and records video holders in videoViews.
 * toggleIconVolume later pushes isVolumeEnabled to those holders, and recycling clears a holder's
 * thumbnail.
 */
package app.iso.gk.adapter

import app.iso.gk.model.isVideo
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.databinding.CardGalleryPagerBinding
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.MediaViewerPositionUtil
import app.iso.gk.viewholder.GalleryPagerViewHolder
import com.otaliastudios.zoom.ZoomEngine

class GalleryPagerAdapter(
  private val mediaItems: List<MediaItemObj>,
  private val zoomListener: ZoomEngine.Listener,
  private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  var isVolumeEnabled = false
  /**
   * Keyed by adapter position, not media index; an entry is dropped only when its position is
   * rebound to a non-video item.
   */
  private var videoViews = HashMap<Int, GalleryPagerViewHolder>()

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val binder = CardGalleryPagerBinding.inflate(
      LayoutInflater.from(parent.context), parent, false
    )
    return GalleryPagerViewHolder(binder)
  }

  override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
    super.onViewRecycled(holder); if (holder is GalleryPagerViewHolder) holder.clearThumbnail(context)
  }

  private fun addHolderToVideoMap(
    isVideo: Boolean, position: Int,
    viewHolder: GalleryPagerViewHolder
  ) {
    when (isVideo) {
      true -> videoViews[position] = viewHolder
      else -> videoViews.remove(position)
    }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    holder as GalleryPagerViewHolder

    // Direct indexing throws if the converted index falls outside mediaItems, unlike getMedia,
    // which returns null.
    val mediaItem = mediaItems[getMediaIndex(position)]
    val isVideo = mediaItem.isVideo()

    holder.setImage(mediaItem.uri)

    // Videos get no zoom listener or reset and keep the play layout instead.
    if (!isVideo) {
      holder.setZoomImageListener(zoomListener)
      holder.resetZoomPosition()
    }

    holder.showLayoutPlayVideo(isVideo)
    addHolderToVideoMap(isVideo, position, holder)
    // Set on every bind, so a newly bound page reflects the current volume state even if
    // toggleIconVolume ran before it existed.
    holder.setIconVolume(isVolumeEnabled)
  }

  override fun getItemViewType(position: Int) = VIEW_TYPE_MEDIA

  override fun getItemCount() = MediaViewerPositionUtil.getItemCount(mediaItems.size, context)

  fun getAdapterPositionForMediaIndex(mediaIndex: Int): Int {
    return MediaViewerPositionUtil.getAdapterPositionForMediaIndex(mediaIndex, context)
  }

  fun getMedia(position: Int) = mediaItems.getOrNull(getMediaIndex(position))

  fun toggleIconVolume() {
    // Does not flip isVolumeEnabled itself, so that field must be set before calling; mapValues is
    // used only to visit each holder.
    videoViews.mapValues { (_: Int, holder: GalleryPagerViewHolder) -> holder.setIconVolume(isVolumeEnabled) }
  }

  fun getMediaIndex(position: Int) = MediaViewerPositionUtil.getMediaIndex(position, context)

  private companion object {
    const val VIEW_TYPE_MEDIA = 0
  }
}
