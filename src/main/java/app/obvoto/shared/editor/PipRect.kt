package app.obvoto.shared.editor

/** An integer rectangle in output or viewport pixels. */
data class PipRect(val x: Int, val y: Int, val width: Int, val height: Int)

/** What a guide control does when tapped; see [CompositionGuideControl.label]. */
enum class CompositionGuideAction { AddOverlay, RemoveRegion, ChooseRegion, ChooseMedia, ReplaceMedia, RotateMedia, DeleteMedia, TogglePlayback }

/** One outlined region or pane in the preview. */
data class CompositionGuideOutline(val bounds: PipRect, val selected: Boolean = false, val highlighted: Boolean = false)

/** A pane in the live preview: its slot, the media rect inside the slot, and the media's rotation. */
data class CompositionPreviewPane(val id: Long, val slot: PipRect, val media: PipRect, val rotationDegrees: Float)

/** Where a pane renders on the output canvas: the media rectangle inside its container slot. */
data class CompositionRenderPane(val media: PipRect, val container: PipRect)

/** A draggable resize strip in viewport pixels; [onResize] takes a drag delta in pixels. */
data class CompositionResizeTarget(val label: String, val bounds: PipRect, val vertical: Boolean, val onResize: (Float) -> Unit)
