/*
 * Builds a padded image button showing a left or right arrow on a solid surface color with a
 * ripple, tinted white when enabled and gray when disabled, and runs the given action on each
 * click.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import app.iso.gk.R

/** Creates a previous/next arrow button that runs [action] when clicked. */
fun duplicateNavigationArrow(
    context: Context,
    previous: Boolean,
    description: String,
    action: () -> Unit,
): AppCompatImageButton =
    AppCompatImageButton(context).apply {
        setImageResource(if (previous) R.drawable.ic_arrow_left else R.drawable.ic_arrow_right)
        // 12dp of padding in pixels, e.g. 36px at density 3.
        val pad = (12 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        scaleType = ImageView.ScaleType.FIT_CENTER
        // White glyph, gray while disabled.
        imageTintList = ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(Color.GRAY, Color.WHITE),
        )
        // The color drawable is the visible surface; with a null mask the ripple is bounded by it.
        background = RippleDrawable(
            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.media_ripple)),
            ColorDrawable(ContextCompat.getColor(context, R.color.media_arrow_surface)),
            null,
        )
        contentDescription = description
        setOnClickListener { action() }
    }
