/*
 * Glide helpers that load an image Uri into an ImageView. setThumbnail builds a size-capped,
 * disk-cached request with optional video frame, ARGB_8888 decoding, placeholder, cache signature,
 * crossfade and no-upscale fitting. setPreviewImage reuses it at the larger preview size with high
 * quality and no placeholder or transition. applyFilter and setThumbnailSkippingCache bypass both
 * memory and disk caches. applyFilter can also apply a bitmap transformation and report the
 * outcome through a callback.
 */
package app.iso.gk.utils

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import app.iso.gk.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey

fun ImageView.setThumbnail(
    uri: Uri,
    withTransition: Boolean = true,
    overrideSize: Int = GRID_THUMBNAIL_SIZE,
    signature: Long = 0L,
    showPlaceholder: Boolean = true,
    highQuality: Boolean = false,
    allowUpscale: Boolean = true,
    frameTimeUs: Long? = null
) {
    var builder = Glide.with(context)
        .load(uri)
        .override(overrideSize)
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)

    if (frameTimeUs != null) {
        // frame picks which video frame, in microseconds, to decode when the Uri is a video.
        builder = builder.frame(frameTimeUs)
    }

    if (highQuality) {
        builder = builder.format(DecodeFormat.PREFER_ARGB_8888)
    }

    if (showPlaceholder) {
        builder = builder.placeholder(R.color.thumbnail_placeholder)
    }

    // 0 means no signature. Any other value joins the cache key, so changing it from 5 to 6 forces
    // a fresh decode instead of reusing the cached one.
    if (signature != 0L) {
        builder = builder.signature(ObjectKey(signature))
    }

    if (withTransition) {
        builder = builder.transition(DrawableTransitionOptions.withCrossFade())
    }

    // centerInside fits the image inside the bounds but never enlarges it.
    if (!allowUpscale) {
        builder = builder.centerInside()
    }

    builder.into(this)
}

fun ImageView.setPreviewImage(
    uri: Uri,
    signature: Long = 0L,
    allowUpscale: Boolean = true
) {
    setThumbnail(
        uri = uri,
        withTransition = false,
        overrideSize = FULLSCREEN_PREVIEW_SIZE,
        signature = signature,
        showPlaceholder = false,
        highQuality = true,
        allowUpscale = allowUpscale
    )
}

fun ImageView.applyFilter(
    uri: Uri,
    transformation: Transformation<Bitmap>?,
    onFinished: ((Boolean) -> Unit)? = null
) {
    var builder = Glide.with(context)
        .load(uri)
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .skipMemoryCache(true)
    // A null transformation shows the image unchanged. With caching off, every call decodes the
    // Uri again.
    if (transformation != null) {
        builder = builder.apply(RequestOptions.bitmapTransform(transformation))
    }

    if (onFinished != null) {
        // Both callbacks return false so Glide still sets the result or error drawable on the
        // view. onFinished only learns whether loading succeeded.
        builder = builder.listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean
            ): Boolean {
                onFinished(false)
                return false
            }

            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable>?,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                onFinished(true)
                return false
            }
        })
    }

    builder.into(this)
}

/**
 * Same grid size as setThumbnail, but skipping both caches so the Uri is read anew on every call.
 */
fun ImageView.setThumbnailSkippingCache(uri: Uri) {
    Glide.with(context).load(uri).override(GRID_THUMBNAIL_SIZE)
        .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(this)
}

/**
 * Sizes are in pixels and passed to Glide's override.
 */
private const val GRID_THUMBNAIL_SIZE = 360
private const val FULLSCREEN_PREVIEW_SIZE = 2048
