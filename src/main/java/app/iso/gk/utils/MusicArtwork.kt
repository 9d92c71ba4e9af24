/*
 * Picks a cover image for a media item and loads it into an ImageView through Glide. Each item is
 * keyed by its uri string, or by its id when the uri is null. That key is hashed to one of three
 * drawable fallbacks, so an item keeps the same fallback. The model Glide loads is the saved cover
 * file from MusicCoverStore, else an AudioArtwork built from the uri and modification date, else
 * the fallback drawable itself.
 */
package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.widget.ImageView
import androidx.annotation.DrawableRes
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

object MusicArtwork {

    data class Source(
        val model: Any,
        @param:DrawableRes val fallback: Int,
    )

    @DrawableRes
    fun resource(key: String): Int = when (Math.floorMod(key.hashCode(), 3)) {
        0 -> R.drawable.music_fallback_note
        1 -> R.drawable.music_fallback_headphones
        else -> R.drawable.music_fallback_wave
    }

    internal fun source(context: Context, item: MediaItemObj): Source {
        val uri = item.uri
        val key = uri?.toString() ?: "${item.id}"
        val fallback = resource(key)
        val model = uri?.let { MusicCoverStore.file(context, it.toString()) ?: AudioArtwork(it, item.dateModified) } ?: fallback
        return Source(model = model, fallback = fallback)
    }

    fun showMedia(view: ImageView, item: MediaItemObj, size: Int = 256) {
        val source = source(view.context, item)
        // The fallback serves as both the loading placeholder and the error image.
        Glide.with(view)
            .load(source.model)
            .override(size, size)
            .centerCrop()
            .dontAnimate()
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .placeholder(source.fallback)
            .error(source.fallback)
            .into(view)
    }

    fun clear(view: ImageView) {
        // Clearing cancels any pending request so a reused view does not later receive an old
        // item's image.
        Glide.with(view.context.applicationContext).clear(view)
        view.setImageDrawable(null)
    }
}
