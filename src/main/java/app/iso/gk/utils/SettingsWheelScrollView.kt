/*
 * A ScrollView that passes generic motion events, such as mouse-wheel scrolls, to
 * scrollVerticalWheel first and calls ScrollView's own handling only when that returns false.
 */
package app.iso.gk.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

class SettingsWheelScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ScrollView(context, attrs) {

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        return scrollVerticalWheel(event) || super.onGenericMotionEvent(event)
    }
}
