/*
 * A one-argument reference bound to an activity that forwards each selected QuickShareSource to
 * that activity's onSourceSelected.
 */
package app.iso.gk.ui

import app.obvoto.shared.screens.QuickShareSource
import kotlin.jvm.internal.FunctionReferenceImpl

private class SourceSelectedRef(
    activity: QuickSendActivity,
) : FunctionReferenceImpl(1, activity, QuickSendActivity::class.java, "onSourceSelected", "onSourceSelected(Lapp/obvoto/shared/screens/QuickShareSource;)V", 0), Function1<QuickShareSource, Unit> {

    /**
     * The receiver is the activity passed to the constructor.
     */
    override fun invoke(source: QuickShareSource) {
        (this.receiver as QuickSendActivity).onSourceSelected(source)
    }
}
