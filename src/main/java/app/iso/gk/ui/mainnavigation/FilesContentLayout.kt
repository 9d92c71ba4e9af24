/*
 * Sends vertical wheel motion to the fragment's collection first, and consumes the event only when
 * that scroll succeeds.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.utils.verticalWheelDelta

internal class FilesContentLayout(
    context: android.content.Context,
    private val fragment: FilesFragment,
) : android.widget.LinearLayout(context) {
    override fun dispatchGenericMotionEvent(event: android.view.MotionEvent): Boolean {
        val delta = verticalWheelDelta(event)
        // A zero delta, a missing collection or an unhandled scroll all fall through to default
        // dispatch.
        if (delta != 0 && fragment.collection?.scrollByWheel(delta) == true) return true
        return super.dispatchGenericMotionEvent(event)
    }
}
