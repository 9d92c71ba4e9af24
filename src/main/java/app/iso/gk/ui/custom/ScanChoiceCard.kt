/*
 * A card showing an icon, a title and optional detail and footnote lines, whose look switches
 * between selected and unselected through select. Colors are read from the theme once at
 * construction, and select sets stroke, background, title color and icon tint from them. With
 * selectionIcon, the card is checkable. In that case the icon slot shows a check or an unchecked
 * drawable instead of the icon passed in, because init already calls select(false).
 */
package app.iso.gk.ui.custom

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import app.iso.gk.R
import com.google.android.material.card.MaterialCardView
import com.google.android.material.color.MaterialColors

/**
 * Selectable card with an icon, a title and optional detail and footnote lines.
 */
internal class ScanChoiceCard(
    context: Context,
    title: String,
    detail: String,
    icon: Int,
    vertical: Boolean,
    footnote: String = "",
    private val selectionIcon: Boolean = false,
) : MaterialCardView(context) {
    /**
     * Theme colors are resolved against this card once, at construction.
     */
    private val primary = MaterialColors.getColor(this, app.iso.gk.R.attr.colorPrimary)
    private val onSurface = MaterialColors.getColor(this, app.iso.gk.R.attr.colorOnSurface)
    private val secondary =
        MaterialColors.getColor(this, app.iso.gk.R.attr.colorOnSurfaceVariant)
    /**
     * The theme outline color at alpha 100 of 255, used as the unselected stroke.
     */
    private val outline = ColorUtils.setAlphaComponent(
        MaterialColors.getColor(this, app.iso.gk.R.attr.colorOutline), 100)
    private val image = android.widget.ImageView(context).apply { setImageResource(icon) }
    private val titleView = TextView(context).apply {
        text = title
        textSize = 13f
        includeFontPadding = false
        gravity = if (vertical) Gravity.CENTER else Gravity.START
    }

    init {
        radius = dp(10).toFloat()
        cardElevation = 0f
        setStrokeWidth(dp(1))
        // Checkable with checkedIcon null, so the card draws no check mark of its own; the state
        // is shown through image instead.
        if (selectionIcon) {
            isCheckable = true
            checkedIcon = null
        }
        addView(LinearLayout(context).apply {
            // vertical stacks the icon over centered text; otherwise the icon sits to the left of
            // start-aligned text.
            orientation = if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(dp(8), dp(10), dp(8), dp(10))
            addView(image, LinearLayout.LayoutParams(dp(22), dp(22)).apply {
                if (vertical) bottomMargin = dp(6) else rightMargin = dp(8)
            })
            // Text column: in a horizontal card it has width 0 and weight 1, so it fills the space
            // after the icon.
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = if (vertical) Gravity.CENTER else Gravity.START
                addView(titleView)
                // Empty detail or footnote strings add no view.
                if (detail.isNotEmpty()) addView(TextView(context).apply {
                    text = detail; textSize = 10f; includeFontPadding = false
                    setTextColor(secondary)
                    gravity = if (vertical) Gravity.CENTER else Gravity.START
                    setPadding(0, dp(4), 0, 0)
                })
                if (footnote.isNotEmpty()) addView(TextView(context).apply {
                    text = footnote; textSize = 10f; includeFontPadding = false
                    setTextColor(secondary); setPadding(0, dp(6), 0, 0)
                })
            }, LinearLayout.LayoutParams(
                if (vertical) ViewGroup.LayoutParams.MATCH_PARENT else 0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                if (vertical) 0f else 1f,
            ))
        }, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        // Applies the unselected look once all child views exist.
        select(false)
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    fun select(selected: Boolean) {
        if (selectionIcon) {
            isChecked = selected
            image.setImageResource(if (selected) R.drawable.ic_check else R.drawable.ic_select_unchecked)
        }
        isSelected = selected
        strokeColor = if (selected) primary else outline
        // Selected cards get a faint primary fill at alpha 20 of 255; unselected cards are
        // transparent.
        setCardBackgroundColor(if (selected) ColorUtils.setAlphaComponent(primary, 20) else Color.TRANSPARENT)
        titleView.setTextColor(if (selected) primary else onSurface)
        image.imageTintList = ColorStateList.valueOf(if (selected) primary else secondary)
    }
}
