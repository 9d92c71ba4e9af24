/*
 * A bound one-argument function reference: invoking it with an Int column count calls
 * setThumbnailColumns on the captured VideoPlayerActivity as its value argument.
 */
package app.iso.gk.ui.viewer

import kotlin.jvm.internal.FunctionReferenceImpl

private class ThumbnailColumnsReference(
    receiver: VideoPlayerActivity,
) : FunctionReferenceImpl(1, receiver, VideoPlayerActivity::class.java, "setThumbnailColumns", "setThumbnailColumns(I)V", 0),
    Function1<Int, Unit> {
    override fun invoke(columns: Int) {
        (receiver as VideoPlayerActivity).setThumbnailColumns(
            value = columns,
        )
    }
}
