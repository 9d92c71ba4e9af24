package app.iso.gk.ui.viewer

private class PaneMediaViewerFragmentZoomSetter(
    private val fragment: PaneMediaViewerFragment,
) : (Float) -> Unit {
    /**
     * Passes each zoom value to the fragment unchanged.
     */
    override fun invoke(zoom: Float) {
        fragment.setZoom(zoom)
    }
}
