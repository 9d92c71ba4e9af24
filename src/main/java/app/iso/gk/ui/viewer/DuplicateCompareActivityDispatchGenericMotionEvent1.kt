/*
 * Adapter that passes an Int to the compare activity's leaveCompareAd.
 */
package app.iso.gk.ui.viewer

private class DuplicateCompareActivityDispatchGenericMotionEvent1(
    private val activity: DuplicateCompareActivity
) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        activity.leaveCompareAd(value)
    }
}
