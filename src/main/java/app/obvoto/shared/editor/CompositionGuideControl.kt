/*
 * Describes one editor guide control: the action it triggers, the region or media id it targets,
 * its place in the preview, and the playing state for playback.
 */
package app.obvoto.shared.editor

data class CompositionGuideControl(
    val action: CompositionGuideAction,
    val id: Long = 0L,
    val bounds: PipRect? = null,
    val playing: Boolean = false,
) {
    /**
     * Serves as both the text button caption and the accessible label. The when has no else
     * branch, so every action needs its own case.
     */
    val label: String
        get() = when (action) {
            CompositionGuideAction.AddOverlay -> "+ Add overlay"
            CompositionGuideAction.RemoveRegion -> "Remove region $id"
            CompositionGuideAction.ChooseRegion -> "Choose media for region $id"
            CompositionGuideAction.ChooseMedia -> "+ Choose media"
            CompositionGuideAction.ReplaceMedia -> "Replace media $id"
            CompositionGuideAction.RotateMedia -> "Rotate media $id counterclockwise"
            CompositionGuideAction.DeleteMedia -> "Delete media $id"
            CompositionGuideAction.TogglePlayback ->
                if (playing) "Pause media $id" else "Play media $id"
        }
}
