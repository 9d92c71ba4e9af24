/*
 * Forwards a tool id to the activity's performVideoTool.
 */
package app.iso.gk.ui.edit

private class VideoToolListener(
    private val activity: VideoEditActivity
) : (Int) -> Unit {
    override fun invoke(toolId: Int) {
        activity.performVideoTool(toolId)
    }
}
