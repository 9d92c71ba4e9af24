/*
 * Builds labeled shortcut tiles and gives them a common look. create makes a vertical tile with an
 * icon over a label, then calls style. style sets a rounded, outlined surface background, a
 * minimum height, a limit on label lines and a pressable foreground. style also accepts tiles
 * built elsewhere: when the tile's tag is a SharedIconActionContent.State, the line limit goes
 * into that state instead of a TextView.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import app.iso.gk.R
import com.google.android.material.color.MaterialColors

object LabeledShortcutTile {
    fun create(
        c: Context,
        label: String,
        icon: Drawable?,
        action: () -> Unit,
    ): LinearLayout {
        fun dp(value: Int): Int = (value * c.resources.displayMetrics.density).toInt()
        return LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            isFocusable = true
            // The whole tile carries the label for accessibility, and both children opt out, so it
            // is announced once.
            contentDescription = label
            setPadding(dp(6), dp(8), dp(6), dp(8))
            setOnClickListener { action() }
            addView(
                ImageView(c).apply {
                    setImageDrawable(icon)
                    imageTintList = ColorStateList.valueOf(
                        MaterialColors.getColor(
                            this,
                            R.attr.colorPrimary,
                        ),
                    )
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                LinearLayout.LayoutParams(dp(32), dp(32)),
            )
            addView(
                TextView(c).apply {
                    text = label
                    textSize = 12f
                    gravity = Gravity.CENTER
                    setPadding(0, dp(8), 0, 0)
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ),
            )
            // Must run after both children exist, because style reads child 1 as the label
            // TextView. Here labels may wrap to two lines.
            style(this, maxLines = 2)
        }
    }

    /**
     * Defaults to one line. Tiles without a State tag must have a TextView at index 1.
     */
    fun style(tile: LinearLayout, maxLines: Int = 1) {
        fun dp(value: Int): Int = (value * tile.resources.displayMetrics.density).toInt()
        tile.minimumHeight = dp(88)
        tile.background = GradientDrawable().apply {
            cornerRadius = dp(12).toFloat()
            setColor(
                MaterialColors.getColor(
                    tile,
                    R.attr.colorSurface,
                ),
            )
            setStroke(
                dp(1),
                MaterialColors.getColor(
                    tile,
                    R.attr.colorOutline,
                ),
            )
        }
        // A State tag means the label lives in state that style updates through maxLines.
        val state = tile.tag as? SharedIconActionContent.State
        if (state != null) {
            state.maxLines.intValue = maxLines
        } else {
            (tile.getChildAt(1) as TextView).apply {
                this.maxLines = maxLines
                ellipsize = TextUtils.TruncateAt.END
            }
        }
        val outValue = TypedValue()
        tile.context.theme.resolveAttribute(
            android.R.attr.selectableItemBackground,
            outValue,
            true,
        )
        // The ripple is set as the foreground, so it draws over the background without replacing
        // it.
        tile.foreground = AppCompatResources.getDrawable(tile.context, outValue.resourceId)
    }
}
