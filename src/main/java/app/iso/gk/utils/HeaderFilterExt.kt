/*
 * Sets the text, visibility and color of a header count and its filter icon, taking colors from
 * theme attributes with MaterialColors fallbacks. The extension forms forward to the top-level
 * functions.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.iso.gk.R
import app.obvoto.shared.controls.showMediaTypeFilter
import com.google.android.material.color.MaterialColors
import java.text.NumberFormat

private fun secondaryTextColor(context: Context): ColorStateList {
    val typedArray = context.obtainStyledAttributes(intArrayOf(android.R.attr.textColorSecondary))
    val color = typedArray.getColorStateList(0)
    typedArray.recycle()
    // getColorStateList returns null when the attribute is unresolved, so colorOnSurfaceVariant is
    // used instead.
    return color ?: ColorStateList.valueOf(MaterialColors.getColor(View(context), R.attr.colorOnSurfaceVariant))
}

fun setHeaderFilterActive(icon: ImageView, count: TextView, active: Boolean) {
    val color =
        if (active) {
            val attrs = icon.context.obtainStyledAttributes(intArrayOf(R.attr.colorPrimary))
            val c = attrs.getColorStateList(0)
            attrs.recycle()
            // This uses the same lookup and fallback pattern as secondaryTextColor, but for
            // colorPrimary.
            c ?: ColorStateList.valueOf(MaterialColors.getColor(icon, R.attr.colorPrimary))
        } else {
            secondaryTextColor(icon.context)
        }
    icon.imageTintList = color
    count.setTextColor(color)
}

fun setHeaderMediaCount(container: View?, label: TextView?, value: Int) {
    // getIntegerInstance uses the default locale, so 1234 can become "1,234", and a null label is
    // skipped.
    label?.text = NumberFormat.getIntegerInstance().format(value)
    // A null container is skipped, and it becomes GONE whenever showMediaTypeFilter returns false.
    container?.visibility = if (showMediaTypeFilter(value)) View.VISIBLE else View.GONE
}

/** The grids call the two header helpers on the view itself as well. */
@JvmName("setHeaderMediaCountOn")
fun View?.setHeaderMediaCount(label: TextView?, value: Int) = setHeaderMediaCount(this, label, value)

/**
 * Both extensions need JvmName because each compiles to the same static JVM signature as its
 * top-level counterpart.
 */
@JvmName("setHeaderFilterActiveOn")
fun ImageView.setHeaderFilterActive(count: TextView, active: Boolean) = setHeaderFilterActive(this, count, active)
