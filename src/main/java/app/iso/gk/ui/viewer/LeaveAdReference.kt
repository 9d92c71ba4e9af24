/*
 * A bound one-argument function reference: invoking it with an Int position calls leaveAd on the
 * captured VideoPlayerActivity.
 */
package app.iso.gk.ui.viewer

import kotlin.jvm.internal.FunctionReferenceImpl

private class LeaveAdReference(
    receiver: VideoPlayerActivity,
) : FunctionReferenceImpl(1, receiver, VideoPlayerActivity::class.java, "leaveAd", "leaveAd(I)V", 0),
    Function1<Int, Unit> {
    override fun invoke(position: Int) {
        (receiver as VideoPlayerActivity).leaveAd(
            position = position,
        )
    }
}
