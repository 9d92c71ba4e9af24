/*
 * Draws one attachment thumbnail by embedding an ImageView through AndroidView. Items whose kind
 * is album or folder get a theme-tinted album icon. Other items load through setMediaThumbnail.
 * Glide requests are cleared when the view is reset for reuse or released, so a recycled view does
 * not keep a previous image.
 */
@file:JvmName("SharedAttachmentStripKt")

package app.iso.gk.notes

import app.iso.gk.utils.setMediaThumbnail
import android.content.res.ColorStateList
import android.widget.ImageView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import app.iso.gk.R
import com.bumptech.glide.Glide
import com.google.android.material.color.MaterialColors

@Composable
fun NoteAttachmentThumbnail(item: NoteAttachment) {
  AndroidView(
    factory = { context -> ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP } },
    modifier = Modifier.fillMaxSize(),
    onReset = { image ->
      Glide.with(image).clear(image)
      image.setTag(R.id.boundMediaThumbnailKey, null)
    },
    onRelease = { Glide.with(it).clear(it) },
    update = { image ->
      if (item.kind in setOf("album", "folder")) {
        // Cancel any pending Glide load so it cannot replace the icon later, and drop the
        // thumbnail key tag, as onReset does.
        Glide.with(image).clear(image)
        image.setTag(R.id.boundMediaThumbnailKey, null)
        image.imageTintList = ColorStateList.valueOf(
          MaterialColors.getColor(image, R.attr.colorPrimary),
        )
        image.setImageResource(R.drawable.ic_albums)
      } else {
        // Drop the album icon tint before loading the media thumbnail.
        image.imageTintList = null
        // The tint is cleared first, so a view reused from an album item does not color the photo.
        image.setMediaThumbnail(item.media())
      }
    },
  )
}
