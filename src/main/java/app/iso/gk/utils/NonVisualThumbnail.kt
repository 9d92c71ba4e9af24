package app.iso.gk.utils

import android.content.res.ColorStateList
import android.widget.ImageView
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.google.android.material.color.MaterialColors

/** Binds a media thumbnail without reloading an unchanged tile. */
fun ImageView.setMediaThumbnail(item: MediaItemObj) {
    // Thumbnails from the app's own stream provider are loaded without the disk cache.
    if (item.uri?.authority == "${context.packageName}.stream") {
        // Any existing query is replaced by thumbnail=1, so a stream uri always requests its
        // thumbnail variant.
        Glide.with(this)
            .load(item.uri!!.buildUpon().clearQuery().appendQueryParameter("thumbnail", "1").build())
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(this)
        imageTintList = null
        // The bound-cover tag is cleared here, so stream tiles and the next non-stream bind always reload.
        setTag(R.id.boundMediaThumbnailKey, null)
        return
    }
    val cover = AlbumTileContent.cover(item)
    val request = DrawableImageViewTarget(this).request
    val needsDocumentFallback = !item.isImage && !item.isVideo && !item.isPdf
    // Audio shares the drawable-based skip check with documents but keeps its artwork untinted.
    val fallback = needsDocumentFallback && !item.isAudio
    // The tint is set before the skip check so a recycled view never keeps the previous tile's
    // tint.
    imageTintList = if (fallback) ColorStateList.valueOf(MaterialColors.getColor(this, R.attr.colorPrimary)) else null
    // Only reload when the bound cover changes or nothing is shown or loading yet.
    if (getTag(R.id.boundMediaThumbnailKey) == cover && (if (needsDocumentFallback) drawable != null else request?.isComplete == true || request?.isRunning == true)) return
    // The tag is set before loading, so a repeat bind during the load is skipped.
    setTag(R.id.boundMediaThumbnailKey, cover)

    if (item.isPdf && item.uri != null) {
        // PDF tiles load a rendered page thumbnail.
        Glide.with(this)
            .load(PdfThumbnail(item.uri!!, item.dateModified))
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .override(384, 384)
            .fitCenter()
            .placeholder(R.drawable.ic_file_pdf)
            .error(R.drawable.ic_file_pdf)
            .into(this)
    } else if (fallback) {
        // Documents show a static type icon; any pending request is cleared.
        Glide.with(this).clear(this)
        // The kind comes from nameRaw when present; unknown kinds get the generic picker icon.
        setImageResource(DocumentKind.of(item.mimeType, item.nameRaw ?: item.name)?.icon ?: R.drawable.ic_system_file_picker)
    } else if (item.isAudio) {
        MusicArtwork.showMedia(this, item)
    } else if (item.isImage || item.isVideo) {
        if (item.uri != null) {
            setThumbnail(item.uri!!, false, signature = item.dateModified)
        } else {
            // No uri: clear any pending request and show nothing.
            Glide.with(this).clear(this)
            setImageDrawable(null)
        }
    } else {
        // Unsupported types show the generic file icon.
        Glide.with(this).clear(this)
        setImageResource(R.drawable.ic_system_file_picker)
    }
}

@JvmName("setMediaThumbnailOf")
fun setMediaThumbnail(view: ImageView, item: MediaItemObj) = view.setMediaThumbnail(item)
