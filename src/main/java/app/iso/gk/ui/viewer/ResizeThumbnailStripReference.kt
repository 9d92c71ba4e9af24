/*
 * A bound one-argument function reference: invoking it with a Float multiplier calls
 * resizeThumbnailStrip on the captured VideoPlayerActivity, passing the value unchanged.
 */
package app.iso.gk.ui.viewer

import kotlin.jvm.internal.FunctionReferenceImpl

private class ResizeThumbnailStripReference(
    receiver: VideoPlayerActivity,
) : FunctionReferenceImpl(1, receiver, VideoPlayerActivity::class.java, "resizeThumbnailStrip", "resizeThumbnailStrip(F)V", 0),
    Function1<Float, Unit> {
    override fun invoke(multiplier: Float) {
        (receiver as VideoPlayerActivity).resizeThumbnailStrip(
            multiplier = multiplier,
        )
    }
}
