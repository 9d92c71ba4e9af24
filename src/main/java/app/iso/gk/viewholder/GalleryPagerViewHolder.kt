/*
 * Binds one page of a full-screen gallery pager, made up of a zoomable thumbnail, video controls
 * and a volume button. Zoom is read and written through the thumbnail's zoom engine. A click
 * listener turns two quick taps into a zoom reset, and Glide can clear the loaded image.
 */
package app.iso.gk.viewholder

import android.content.Context
import android.net.Uri
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import app.iso.gk.R
import app.iso.gk.databinding.CardGalleryPagerBinding
import app.iso.gk.utils.setPreviewImage

import com.bumptech.glide.Glide
import com.otaliastudios.zoom.ZoomEngine

class GalleryPagerViewHolder(
    private val binding: CardGalleryPagerBinding
) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Time in ms of the previous unpaired tap. A value of 0 means no tap is pending.
     */
    private var lastTimeClick = 0L

    fun viewerZoom(): Float = binding.thumbnail.engine.zoom

    fun setViewerZoom(value: Float) {
        // Values are clamped to the range 1 to 4, so 6f animates to 4x.
        binding.thumbnail.engine.zoomTo(value.coerceIn(1f, 4f), true)
    }

    /**
     * A null cover leaves the current image in place.
     */
    fun setImage(cover: Uri?) {
        cover?.let { binding.thumbnail.setPreviewImage(it) }
    }

    fun setZoomImageListener(listener: ZoomEngine.Listener) {
        binding.thumbnail.engine.addListener(listener)
    }

    fun resetZoomPosition() {
        binding.thumbnail.setOnClickListener {
            when {
                // A second tap within 300 ms resets zoom to 1x and clears the timer, so a third
                // tap starts a new pair.
                System.currentTimeMillis() - lastTimeClick < 300 -> {
                    lastTimeClick = 0L
                    binding.thumbnail.engine.zoomTo(1f, true)
                }

                else -> {
                    lastTimeClick = System.currentTimeMillis()
                }
            }
        }
    }

    fun showLayoutPlayVideo(isVideo: Boolean) {
        binding.layoutControlsVideo.visibility = if (isVideo) View.VISIBLE else View.GONE
    }

    fun setIconVolume(isVolumeEnabled: Boolean) {

        binding.btnVolume.setImageResource(
            if (isVolumeEnabled) R.drawable.ic_volume_on else R.drawable.ic_volume_off
        )
    }

    fun clearThumbnail(context: Context) {
        Glide.with(context).clear(binding.thumbnail)
    }

}
