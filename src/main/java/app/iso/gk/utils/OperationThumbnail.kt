/*
 * Square image view that shows a thumbnail for a local file path. It stays hidden until bind is
 * first called, and availableWidth sets its size. Both paths lead to render, which loads through
 * Glide with the application context. The requested field lets repeated calls and reattachment
 * skip reloading a path that is already shown.
 */
package app.iso.gk.utils

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import app.iso.gk.R
import app.obvoto.shared.screens.syncLocalThumbnailPath
import app.obvoto.shared.screens.syncProgressThumbnailSize
import com.bumptech.glide.Glide
import java.io.File

class OperationThumbnail internal constructor(

    context: Context,

    private val syncProgress: Boolean = false,

) : AppCompatImageView(context) {

    private var path: String? = null

    /**
     * Path used by the last render. It is cleared whenever the Glide request is cleared, so the
     * next render reloads.
     */
    private var requested: String? = null

    private var thumbnailDp = 0

    private var enabled = false

    init {

        visibility = GONE

        scaleType = ScaleType.CENTER_CROP

        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO

    }

    fun availableWidth(widthDp: Float) {

        // Size in dp: with syncProgress it is whatever syncProgressThumbnailSize returns.
        // Otherwise a width of 600 dp gives 64, and 400 dp gives 0, which hides the view.
        val next = if (syncProgress) syncProgressThumbnailSize(widthDp) else if (widthDp >= 520f) 64 else 0

        if (thumbnailDp == next) return

        thumbnailDp = next

        if (next > 0) {

            // For example, 64 dp at a density of 2.0 gives 128 px.
            val px = (next * resources.displayMetrics.density).toInt()

            layoutParams = layoutParams.apply { width = px; height = px }

        }

        visibility = if (next > 0 && enabled) VISIBLE else GONE

        if (next > 0 && enabled) render() else {

            Glide.with(context.applicationContext).clear(this)

            requested = null

            setImageDrawable(null)

        }

    }

    fun bind(localPath: String?) {

        // A new path, or the first bind after construction, forces a render. Binding the same path
        // again does not.
        val changedOrRevealed = path != localPath || !enabled

        enabled = true

        visibility = if (thumbnailDp > 0) VISIBLE else GONE

        path = localPath

        if (thumbnailDp > 0 && changedOrRevealed) render()

    }

    private fun render() {

        val src = path

        if (requested == src && drawable != null) return

        Glide.with(context.applicationContext).clear(this)

        requested = src

        // The text icon stays if syncLocalThumbnailPath returns null; otherwise it serves as the
        // placeholder and error image.
        setImageResource(R.drawable.ic_file_text)

        val thumb = syncLocalThumbnailPath(src) ?: return

        Glide.with(context.applicationContext).load(File(thumb)).override(160, 160).centerCrop()

            .placeholder(R.drawable.ic_file_text).error(R.drawable.ic_file_text).dontAnimate().into(this)

    }

    override fun onDetachedFromWindow() { Glide.with(context.applicationContext).clear(this); requested = null; super.onDetachedFromWindow() }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); if (thumbnailDp > 0 && enabled) render() }

    companion object {

        fun bind(root: View, path: String?) {

            (root.findViewWithTag<View>("banner.thumbnail") as OperationThumbnail?)?.bind(path)

        }

    }

}
