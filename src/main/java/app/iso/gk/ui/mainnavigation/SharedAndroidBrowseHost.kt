/*
 * Hosts a browse collection in a FrameLayout, routes vertical wheel motion to it, and swallows
 * touches while interaction is disabled.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

import app.iso.gk.utils.verticalWheelDelta

internal class SharedAndroidBrowseHost(
    context: Context,
    private val collection: () -> SharedAndroidBrowseCollection?,
    private val interactionEnabled: () -> Boolean = { true }
) : FrameLayout(context) {
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        val direction = verticalWheelDelta(event)
        // A zero delta, a missing collection or a false result from scrollByWheel falls through to
        // the default dispatch.
        if (direction != 0 && collection()?.scrollByWheel(direction) == true) return true
        return super.dispatchGenericMotionEvent(event)
    }

    // Returning true while disabled marks the touch as consumed, so child views never receive it.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean =
        if (!interactionEnabled()) true else super.dispatchTouchEvent(event)
}
