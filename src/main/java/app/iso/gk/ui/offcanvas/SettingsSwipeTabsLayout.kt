/*
 * Caps the layout's height at 88% of the screen height and always passes an AT_MOST spec to the
 * parent measure, even when the incoming spec was EXACTLY.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import app.iso.gk.ui.custom.SwipeTabsLayout

class SettingsSwipeTabsLayout(context: Context) : SwipeTabsLayout(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxHeight = (resources.displayMetrics.heightPixels * 0.88f)
            .toInt()
        // A bounded parent limit wins if smaller: on a 2000px screen the cap is 1760, so a 1500
        // limit gives 1500.
        val budgetedHeight = if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            minOf(maxHeight, MeasureSpec.getSize(heightMeasureSpec))
        } else {
            maxHeight
        }

        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(budgetedHeight, MeasureSpec.AT_MOST)
        )
    }
}
