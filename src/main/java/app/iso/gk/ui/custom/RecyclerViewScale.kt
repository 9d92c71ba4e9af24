package app.iso.gk.ui.custom

import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import android.view.View

/** Wraps this view in a row with buttons that step the picker's column count down or up. */
fun View.showPickerColumnControls(onStep: (Int) -> Unit) {
    // A view with no ViewGroup parent is left unchanged.
    val parent = parent as? ViewGroup ?: return
    // Once wrapped, the parent is the controls row, so repeat calls do nothing.
    if (parent.tag == "picker.column.controls") return
    // Slot and params are read before removal so the wrapper takes the view's exact place.
    val index = parent.indexOfChild(this)
    val originalParams = layoutParams
    parent.removeView(this)
    val controls = LinearLayout(context).apply {
        tag = "picker.column.controls"
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(this@showPickerColumnControls, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    // Each control is a 40dp square.
    val side = (40 * resources.displayMetrics.density).toInt()
    // Minus comes before plus, both after the view. onStep receives -1 or +1.
    listOf("\u2212" to -1, "+" to 1).forEach { (label, delta) ->
        controls.addView(AppCompatTextView(context).apply {
            text = label
            textSize = 24f
            gravity = Gravity.CENTER
            contentDescription = if (delta < 0) "Fewer columns; Line after one column" else "More columns"
            isFocusable = true
            val padding = TypedValue()
            context.theme.resolveAttribute(
                android.R.attr.selectableItemBackgroundBorderless,
                padding,
                true,
            )
            setBackgroundResource(padding.resourceId)
            setOnClickListener { onStep(delta) }
        }, LinearLayout.LayoutParams(side, side))
    }
    // Mutates the view's former params object, which the wrapper now uses, so the row takes only
    // the width it needs.
    originalParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
    parent.addView(controls, index, originalParams)
}
