/*
 * Adapter that passes a float position to the compare activity's seekFromControl.
 */
package app.iso.gk.ui.viewer

private class DuplicateCompareActivityOnCreate16111(
    private val activity: DuplicateCompareActivity
) : Function1<Float, Unit> {
    override fun invoke(position: Float) {
        activity.seekFromControl(position)
    }
}
