/*
 * Forwards a chosen CropRatio to the activity's applyVideoCropRatio.
 */
package app.iso.gk.ui.edit

import app.obvoto.shared.editor.CropRatio

private class VideoCropRatioListener(
    private val activity: VideoEditActivity
) : (CropRatio) -> Unit {
    override fun invoke(ratio: CropRatio) {
        activity.applyVideoCropRatio(ratio)
    }
}
